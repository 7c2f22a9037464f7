/*
 * Manages rows of the uploads table, which record who created an upload and a description, and
 * removes every row tagged with an upload's key from the other tables. Inserts, updates and
 * deletes each run on their own connection and commit, or on SQLException roll back and rethrow.
 * Lookups by id, by exact creator and description, or of the whole table log errors and return
 * null or a possibly empty list. deleteUpload first removes and commits the uploads row, then
 * calls deleteUploadData, which clears the tagged rows in a second transaction.
 */
package com.brivivan.db.sql;

import com.brivivan.common.Upload;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UploadMapDao extends BaseSqlDao {
	private static final Logger log = Logger.getLogger(UploadMapDao.class);

    /**
     * The query ends with a space and has no WHERE, so each lookup appends its own where clause.
     */
    private final String SELECT = "select upload_id, created_by, description from uploads ";

    public int insertUpload(Upload upload) throws SQLException {
        log.debug("insertUpload() - Enter");

        int primaryKey = -1;

        String sqlInsert = "insert into uploads (created_by, description) values (?, ?)";

        Connection con = null;
        PreparedStatement ps = null;
        try {

            con = getConnection();
            ps = con.prepareStatement(sqlInsert, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, upload.getCreator());
            ps.setString(2, upload.getDescription());
            ps.executeUpdate();
            commit(con);

            // Read after the commit from the statement prepared with RETURN_GENERATED_KEYS, which
            // is what exposes the new upload_id.
            primaryKey = getPrimaryKey(ps);
        } catch (SQLException e) {
            log.error("insertUpload - " + e.getMessage());
            rollback(con);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        log.debug("insertUpload() - Exit");

        return primaryKey;
    }


    public void updateUpload(Upload upload) throws SQLException {
        log.debug("updateUpload() - Enter");

        String sqlUpdate = "update uploads set created_by = ?, description = ? where upload_id = ?";

        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = getConnection();
            ps = con.prepareStatement(sqlUpdate);
            ps.setString(1, upload.getCreator());
            ps.setString(2, upload.getDescription());
            // upload_id picks the row, and both creator and description are overwritten.
            ps.setInt(3, upload.getUploadId());
            ps.executeUpdate();
            commit(con);
        } catch (SQLException e) {
            log.error("updateUpload - " + e.getMessage());
            rollback(con);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        log.debug("updateUpload() - Exit");
    }


    public void deleteUpload(int uploadKey) throws SQLException {
        log.debug("deleteUpload() - Enter");

        String sqlDelete = "delete from uploads where upload_id = ?";

        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = getConnection();
            ps = con.prepareStatement(sqlDelete);
            ps.setInt(1, uploadKey);
            ps.executeUpdate();
            commit(con);
        } catch (SQLException e) {
            log.error("deleteUpload - " + e.getMessage());
            rollback(con);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        // Runs only after the uploads row has been committed, on a separate connection. If it
        // throws, the exception reaches the caller, but the uploads row is already gone.
        deleteUploadData(uploadKey);
        log.debug("deleteUpload() - Exit");
    }


    public void deleteUploadData(int uploadKey) throws SQLException {
        log.debug("deleteUploadData() - Enter");

        // Table names come from this fixed array and are concatenated into the SQL; only the
        // upload key is bound as a parameter. The deletes run in the order listed.
        String[] tables = {"control_category", "control_commands", "control_determiners", "command",
                "control", "display", "determiners", "hardware", "view", "theme", "category"};

        // In one statement, removes each control row with this upload key together with every
        // display row that shares its control_id. The loop below then removes the remaining tagged
        // rows, table by table.
        String customDeleteSql = "delete c, d from control c, display d where c.control_id = d.control_id and c.upload_key = ?";

        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = getConnection();
            ps = con.prepareStatement(customDeleteSql);
            ps.setInt(1, uploadKey);
            ps.executeUpdate();

            // Delete from all of the single tables
            for(String table : tables) {
                String sqlDelete = "delete from " + table + " where upload_key = ?";
                ps = con.prepareStatement(sqlDelete);
                ps.setInt(1, uploadKey);
                ps.executeUpdate();
            }

            // commit is called only once, after the joined delete and all eleven table deletes. An
            // SQLException in any of them goes to rollback instead.
            commit(con);
        } catch (SQLException e) {
            log.error("deleteUploadData - " + e.getMessage());
            rollback(con);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }
        log.debug("deleteUploadData() - Exit");
    }


    public Upload getUpload(int key) {
        log.debug("getUpload() - Enter");

        Upload upload = null;

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            ps = con.prepareStatement(SELECT + " where upload_id = ?");
            ps.setInt(1, key);
            rs = ps.executeQuery();
            // Only the first row is mapped. No match, or a logged SQLException, yields null.
            if(rs.next()) upload = populateUpload(rs);
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getUpload - " + e.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        log.debug("getUpload() - Exit");
        return upload;
    }


    public Upload getUploadByMatch(Upload upload) {
        log.debug("getUploadByMatch() - Enter");

        Upload matchingUpload = null;

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            // Both columns must be exactly equal. When several uploads match, the first row the
            // database returns is used.
            ps = con.prepareStatement(SELECT + " where created_by = ? and description = ?");
            ps.setString(1,  upload.getCreator());
            ps.setString(2, upload.getDescription());
            rs = ps.executeQuery();
            if(rs.next()) matchingUpload = populateUpload(rs);
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getUploadByMatch - " + e.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(con);
        }

        log.debug("getUploadByMatch() - Exit");
        return matchingUpload;
    }

	
	public List<Upload> getUploadList() {
		log.debug("getUploadList() - Enter");

		List<Upload> uploadList = new ArrayList<Upload>();
		
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try { 
			con = getConnection();
			ps = con.prepareStatement(SELECT);
			rs = ps.executeQuery();
			while(rs.next()) uploadList.add(populateUpload(rs));
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getUploadList - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		
		log.debug("getUploadList() - Exit");
		return uploadList;
	}
	
	
	// Helper Methods
	
	private Upload populateUpload(ResultSet rs) throws SQLException {
		// Columns are read by name, so any query that returns upload_id, created_by and
		// description can use this.
		Upload upload = new Upload();
		upload.setUploadId(rs.getInt("upload_id"));
		upload.setCreator(rs.getString("created_by"));
		upload.setDescription(rs.getString("description"));
		return upload;
	}

}
