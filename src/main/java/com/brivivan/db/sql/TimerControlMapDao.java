/*
 * Reads and writes rows of the timer table, each naming a control, the value to send it, an
 * optional date or weekday, a time of day, a repeat interval and an active flag. Insert and update
 * first normalize the TimerControl in place with validateTimerControl, then refuse a single-fire
 * timer whose schedule time is not after now. Each write runs on its own connection, commits, and
 * on SQLException rolls back, logs and rethrows. Reads join timer to control to get the control's
 * name, map each row with populateTimerControl, and log SQL errors instead of throwing, returning
 * null or the rows read so far. cleanupTimers prunes past single-fire timers from a caller's
 * collection and from the table.
 */
package com.brivivan.db.sql;

import com.brivivan.controls.TimerControl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class TimerControlMapDao extends BaseSqlDao {
	private static final Logger log = Logger
            .getLogger(TimerControlMapDao.class);

    /**
     * Shared query that joins timer to control on control_id, so a timer whose control row is
     * missing never appears in any read. It already ends in a WHERE clause and a trailing space,
     * so callers append further conditions that begin with and.
     */
    private final String SELECT = "select t.timer_id, t.name, t.control_id, c.name as controlName, t.control_value, t.year, t.month, " +
            "t.day, t.weekday, t.hour, t.min, t.sec, t.repeatInterval, t.active from timer t, control c where c.control_id = t.control_id ";


    public int insertTimerControl(TimerControl timerControl) throws SQLException {
		log.debug("insertTimerControl() - Enter");

        // Stays -1 when a single-fire timer is refused for being in the past, so the caller gets
        // -1 with no row written and no exception.
        int primaryKey = -1;

        String sqlInsert = "insert into timer (name, control_id, control_value, year, month, day, weekday, " +
                "hour, min, sec, repeatInterval, active) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        Connection con = null;
        PreparedStatement ps = null;
        try {

            // Validation runs first and changes the caller's object, so the schedule check below
            // and the bound values both see the normalized fields; for example, a repeat interval
            // of -30 is stored as 0.
            validateTimerControl(timerControl);
            if(isSchedDateInFuture(timerControl)) {

                con = getConnection();
                // RETURN_GENERATED_KEYS is what lets getPrimaryKey read back the auto-assigned
                // timer_id after the insert.
                ps = con.prepareStatement(sqlInsert, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, timerControl.getName());
                ps.setInt(2, timerControl.getControlId());
                ps.setString(3, timerControl.getControlValue());
                // Year, month, day and weekday can be null after validation, so they are bound
                // with setObject and an INTEGER type, which writes SQL NULL; setInt would have to
                // unbox a null Integer.
                ps.setObject(4, timerControl.getYear(), java.sql.Types.INTEGER);
                ps.setObject(5, timerControl.getMonth(), java.sql.Types.INTEGER);
                ps.setObject(6, timerControl.getDay(),  java.sql.Types.INTEGER);
                ps.setObject(7, timerControl.getWeekday(), java.sql.Types.INTEGER);
                // Hour, minute and second are bound as plain ints, so they are always written as
                // numbers.
                ps.setInt(8, timerControl.getHour());
                ps.setInt(9, timerControl.getMin());
                ps.setInt(10, timerControl.getSec());
                ps.setLong(11, timerControl.getRepeatInterval());
                ps.setBoolean(12, timerControl.isActive());
                ps.executeUpdate();
                commit(con);

                // The key is read after the commit from the same statement, before the finally
                // block closes it.
                primaryKey = getPrimaryKey(ps);
            }

		} catch (SQLException e) {
            log.error("insertTimerControl - " + e.getMessage());
            rollback(con);
			throw e;
		} finally {
            closeStatement(ps);
            closeConnection(con);
		}

		log.debug("insertTimerControl() - Exit");
		return primaryKey;
	}


	public boolean updateTimerControl(TimerControl timerControl) throws SQLException {
	    log.debug("updateTimerControl() - Enter");

        String sqlUpdate = "update timer set name = ?, control_id = ?, control_value = ?, year = ?, month = ?, day = ?, " +
                "weekday = ?, hour = ?, min = ?, sec = ?, repeatInterval = ?, active = ? where timer_id = ?";

        // True means the UPDATE ran and committed. The row count from executeUpdate is not
        // consulted, so an unknown timer_id still yields true; only a refused single-fire timer
        // returns false without an exception.
        boolean updated = false;

        Connection con = null;
        PreparedStatement ps = null;
        try {

            validateTimerControl(timerControl);
            if(isSchedDateInFuture(timerControl)) {
                con = getConnection();
                ps = con.prepareStatement(sqlUpdate);
                ps.setString(1, timerControl.getName());
                ps.setInt(2, timerControl.getControlId());
                ps.setString(3, timerControl.getControlValue());
                ps.setObject(4, timerControl.getYear(), java.sql.Types.INTEGER);
                ps.setObject(5, timerControl.getMonth(), java.sql.Types.INTEGER);
                ps.setObject(6, timerControl.getDay(),  java.sql.Types.INTEGER);
                ps.setObject(7, timerControl.getWeekday(), java.sql.Types.INTEGER);
                ps.setInt(8, timerControl.getHour());
                ps.setInt(9, timerControl.getMin());
                ps.setInt(10, timerControl.getSec());
                ps.setLong(11, timerControl.getRepeatInterval());
                ps.setBoolean(12, timerControl.isActive());
                // The thirteenth parameter is the WHERE key, and every other column is
                // overwritten, so the caller must pass the complete timer and not only the changed
                // fields.
                ps.setInt(13, timerControl.getTimerId());
                ps.executeUpdate();
                commit(con);
                updated = true;
            } else {
                log.warn("Timer is not valid. " + timerControl);
            }

        } catch (SQLException e) {
            log.error("updateTimerControl - " + e.getMessage());
            rollback(con);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        log.debug("updateTimerControl() - Exit");
        return updated;
	}


    public void deleteTimerControl(int timerKey) throws SQLException {
        log.debug("deleteTimerControl() - Enter");

        String sqlDelete = "delete from timer where timer_id = ?";

        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = getConnection();
            ps = con.prepareStatement(sqlDelete);
            ps.setInt(1, timerKey);
            // An id that matches no row changes nothing and raises no error.
            ps.executeUpdate();
            commit(con);
        } catch (SQLException e) {
            log.error("deleteTimerControl - " + e.getMessage());
            rollback(con);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        log.debug("deleteTimerControl() - Exit");
    }


    public TimerControl getTimerControl(int key) {
        log.debug("getTimerControl() - Enter");

        TimerControl timerControl = null;

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            // The appended text starts with and, which relies on the trailing space in SELECT.
            ps = con.prepareStatement(SELECT + "and t.timer_id = ?");
            ps.setInt(1, key);
            rs = ps.executeQuery();
            // Only the first row is mapped. The method returns null when no row matches, and also
            // on an SQLException, which is logged and not thrown.
            if(rs.next()) timerControl = populateTimerControl(rs);
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getTimerControl - " + e.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        log.debug("getTimerControl() - Exit");
        return timerControl;
    }


    public List<TimerControl> getTimerControlList() {
        log.debug("getTimerControlList() - Enter");

        List<TimerControl> controls = new ArrayList<TimerControl>();

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            ps = con.prepareStatement(SELECT);
            rs = ps.executeQuery();
            while(rs.next()) controls.add(populateTimerControl(rs));
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getTimerControlList - " + e.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        // Sorting uses TimerControl's natural ordering and runs after the connection is closed.
        // After an SQLException it sorts whatever rows were read before the failure, possibly
        // none.
        Collections.sort(controls);
        log.debug("getTimerControlList() - Exit");
        return controls;
    }


    public List<TimerControl> getTimerControlListNew(String prefix, String contains) {
        log.debug("getTimerControlListNew() - Enter");

        List<TimerControl> controls = new ArrayList<TimerControl>();

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            // Both patterns must match. With prefix Porch and contains Light the patterns are
            // Porch% and %Light%, so Porch Light Evening matches and Back Porch Light does not.
            // Percent or underscore in the inputs act as wildcards, and empty inputs match every
            // non-null name.
            ps = con.prepareStatement(SELECT + "and t.name like ? and t.name like ?" );
            ps.setString(1, prefix + "%");
            ps.setString(2, "%" + contains + "%");
            rs = ps.executeQuery();
            while(rs.next()) controls.add(populateTimerControl(rs));
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getTimerControlListNew - " + e.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        Collections.sort(controls);
        log.debug("getTimerControlListNew() - Exit");
        return controls;
    }


    public List<TimerControl> getTimerControlListByCategory(int categoryKey) {
        log.debug("getTimerControlListByCategory() - Enter");

        List<TimerControl> controls = new ArrayList<TimerControl>();

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            // The filter uses the joined control's category, not a column of timer.
            ps = con.prepareStatement(SELECT + " and c.control_category = ?");
            ps.setInt(1, categoryKey);
            rs = ps.executeQuery();
            while(rs.next()) controls.add(populateTimerControl(rs));
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getTimerControlListByCategory - " + e.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        Collections.sort(controls);
        log.debug("getTimerControlListByCategory() - Exit");
        return controls;
    }


    public List<TimerControl> getTimerControlListByCategoryNew(int categoryKey, String prefix, String contains) {
        log.debug("getTimerControlListByCategoryNew() - Enter");

        List<TimerControl> controls = new ArrayList<TimerControl>();

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            // Parameters follow the order of the appended text: category first, then the prefix
            // and contains patterns, built as in getTimerControlListNew.
            ps = con.prepareStatement(SELECT + " and c.control_category = ? and t.name like ? and t.name like ?");
            ps.setInt(1, categoryKey);
            ps.setString(2, prefix + "%");
            ps.setString(3, "%" + contains + "%");
            rs = ps.executeQuery();
            while(rs.next()) controls.add(populateTimerControl(rs));
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getTimerControlListByCategoryNew - " + e.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        Collections.sort(controls);
        log.debug("getTimerControlListByCategoryNew() - Exit");
        return controls;
    }


    // Helper methods

    private TimerControl populateTimerControl(ResultSet rs) throws SQLException {
        TimerControl timer = new TimerControl();
        timer.setTimerId(rs.getInt("timer_id"));
        timer.setName(rs.getString("name"));
        timer.setControlId(rs.getInt("control_id"));
        timer.setControlName(rs.getString("controlName"));
        timer.setControlValue(rs.getString("control_value"));
        // getInt returns 0 for SQL NULL, so a year, month, day or weekday stored as NULL is read
        // back as 0 rather than null.
        timer.setYear(rs.getInt("year"));
        timer.setMonth(rs.getInt("month"));
        timer.setDay(rs.getInt("day"));
        timer.setWeekday(rs.getInt("weekday"));
        timer.setHour(rs.getInt("hour"));
        timer.setMin(rs.getInt("min"));
        timer.setSec(rs.getInt("sec"));
        // Read as a long to match the setLong used on write.
        timer.setRepeatInterval(rs.getLong("repeatInterval"));
        timer.setActive(rs.getBoolean("active"));

        log.debug("populate - " + timer);
        return timer;
    }


    /**
     * Removes single-fire timers that have already fired from the collection
     * and deletes them from the database.
     */
    public void cleanupTimers(Collection<TimerControl> controls) {
        // An explicit Iterator is used so expired timers can be removed while the collection is
        // being walked; the collection's iterator must support remove.
        Iterator<TimerControl> iterator = controls.iterator();
        while (iterator.hasNext()) {
            TimerControl timerControl = iterator.next();
            // cleanupTimer both decides and deletes, so each expired single-fire timer leaves the
            // table and the collection in one pass.
            boolean stillValidTimer = cleanupTimer(timerControl);
            if (!stillValidTimer) {
                // removed the timer from the collection to be used.
                iterator.remove();
            }
        }
    }

    /**
     * Deletes a single-fire timer whose schedule time has passed.
     * Returns false if the timer was expired.
     */
    private boolean cleanupTimer(TimerControl timerControl) {
        // Timers that are not single-fire keep this true and are never deleted here.
        boolean stillValidTimer = true;
        if (timerControl.isSingleFireControl()) {
            Date timerScheduleDate = timerControl.getScheduleTime();
            Date now = new Date();
            // The test is strictly after, so a schedule time equal to now to the millisecond is
            // kept.
            if (now.after(timerScheduleDate)) {
                log.debug("Deleting timer control " + timerControl);
                log.debug("Scheduled in the past--> " + timerControl.getScheduleTime());
                // The flag is cleared before the delete, so the timer leaves the caller's
                // collection even when the delete throws; in that case only an error is logged.
                stillValidTimer = false;
                try {
                    deleteTimerControl(timerControl.getTimerId());
                } catch (SQLException e) {
                    log.error("Error trying to clean TimerControl: " + timerControl);
                }
            }
        }
        return stillValidTimer;
    }

    /**
     * If it is a singlefire timerControl, we test to see if it can be in the past when asked to
     * run in the future. If so, do not add this timer to the database, since it will never
     * be run.
     */
    private boolean isSchedDateInFuture(TimerControl timerControl) {
        // Timers that are not single-fire are accepted whatever their date fields hold.
        if (!timerControl.isSingleFireControl()) {
            return true;
        }
        Date now = new Date();
        Date timeToFire = timerControl.getScheduleTime();
        // The test is strictly before, so a schedule time equal to now is refused just like a past
        // one.
        if (now.before(timeToFire)) {
            return true;
        }
        log.error("Tried to create a control in the past --> " + timeToFire);

        // Do not start the timer.
        return false;
    }

    /**
     * Remove any illegal element combinations, and normalize
     * the repeat time to make it non-negative.
     */
    private void validateTimerControl(TimerControl tc) {
        // The weekday check runs first, so after clearSpecificDate the day rule below applies to
        // whatever date fields remain.
        if (tc.getWeekday()!=null) {
            // clear out specific date when a weekday is given.
            tc.clearSpecificDate();
        }
        // must set day,month and year at once.
        if (tc.getDay()!=null) {
            // Example: day 12 with month 3 but no year keeps day 12 and sets year and month to
            // null. Day 12 with both year and month set keeps all three. No day sets year and
            // month to null, whatever they held.
            if (tc.getYear()==null || tc.getMonth()==null) {
                tc.setYear(null);
                tc.setMonth(null);
            }
        } else {
            tc.setYear(null);
            tc.setMonth(null);
        }
        // A negative interval becomes 0; zero and positive values pass through unchanged.
        if (tc.getRepeatInterval() < 0) {
            tc.setRepeatInterval(0L);
        }
    }
}
