/*
 * Persists Hardware device settings in the hardware table and reads them back, including a lookup
 * through the command table's hardware_device_id. Each method opens and closes its own connection.
 * Writes commit on success, and on SQLException they roll back and rethrow. Reads log the error
 * and return null or the list built so far. The reads share the SELECT column list and
 * populateHardware, and the insert, update and mapping code must name the same sixteen data
 * columns in the same order.
 */
package com.brivivan.db.sql;

import com.brivivan.hardware.Hardware;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class HardwareMapDao extends BaseSqlDao {
	private static final Logger log = Logger.getLogger(HardwareMapDao.class);

	/**
	 * Columns carry the alias h so they stay unambiguous when getHardwareByCommandId joins the
	 * command table. The trailing space lets a where or join clause follow.
	 */
	private final String SELECT = "select h.hardware_id, h.name, h.type, h.mode, h.initCommand,"
			+ " h.host, h.port, h.serial_port, h.baud, h.flow_in, h.flow_out,"
			+ " h.databits, h.stopbits, h.parity, h.timeout, h.x10, h.upload_key from hardware h ";

	/**
	 * Returns the generated hardware_id. The sixteen values are bound in the insert's column
	 * order, from name at index 1 to upload_key at index 16. x10 is bound as a boolean and every
	 * other numeric setting as an int.
	 */
	public int insertHardware(Hardware hardware) throws SQLException {
		int hardwareId = -1;
		String sql = "insert into hardware (name, type, mode, initCommand, host, port,"
				+ " serial_port, baud, flow_in, flow_out, databits, stopbits, parity, timeout, x10, upload_key) values"
				+ " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();
			ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

			int i = 1;
			ps.setString(i++, hardware.getName());
			ps.setString(i++, hardware.getType());
			ps.setString(i++, hardware.getMode());
			ps.setString(i++, hardware.getInitCommand());
			ps.setString(i++, hardware.getHost());
			ps.setInt(i++, hardware.getPort());
			ps.setInt(i++, hardware.getSerialPort());
			ps.setInt(i++, hardware.getBaudRate());
			ps.setInt(i++, hardware.getFlowControlIn());
			ps.setInt(i++, hardware.getFlowControlOut());
			ps.setInt(i++, hardware.getDatabits());
			ps.setInt(i++, hardware.getStopbits());
			ps.setInt(i++, hardware.getParity());
			ps.setInt(i++, hardware.getTimeout());
			ps.setBoolean(i++, hardware.isX10());
			ps.setInt(i++, hardware.getUploadKey());

			ps.executeUpdate();
			commit(con);

			hardwareId = getPrimaryKey(ps);

		} catch (SQLException e) {
			log.error("insertHardware - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		return hardwareId;
	}

	public void updateHardware(Hardware hardware) throws SQLException {
		String sql = "update hardware set name = ?, type = ?, mode = ?,"
				+ " initCommand = ?, host = ?, port = ?, serial_port = ?,"
				+ " baud = ?, flow_in = ?, flow_out = ?, databits = ?,"
				+ " stopbits = ?, parity = ?, timeout = ?, x10 = ?, upload_key = ?"
				+ " where hardware_id = ?";

		Connection con = null;
		PreparedStatement ps = null;

		try {

			con = getConnection();
			ps = con.prepareStatement(sql);

			int i = 1;
			ps.setString(i++, hardware.getName());
			ps.setString(i++, hardware.getType());
			ps.setString(i++, hardware.getMode());
			ps.setString(i++, hardware.getInitCommand());
			ps.setString(i++, hardware.getHost());
			ps.setInt(i++, hardware.getPort());
			ps.setInt(i++, hardware.getSerialPort());
			ps.setInt(i++, hardware.getBaudRate());
			ps.setInt(i++, hardware.getFlowControlIn());
			ps.setInt(i++, hardware.getFlowControlOut());
			ps.setInt(i++, hardware.getDatabits());
			ps.setInt(i++, hardware.getStopbits());
			ps.setInt(i++, hardware.getParity());
			ps.setInt(i++, hardware.getTimeout());
			ps.setBoolean(i++, hardware.isX10());
			ps.setInt(i++, hardware.getUploadKey());

			// The id is bound last, as placeholder 17, which matches the where clause after the
			// sixteen set columns.
			ps.setInt(i++, hardware.getHardwareId());

			ps.executeUpdate();
			commit(con);

		} catch (SQLException e) {
			log.error("updateHardware - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
	}

	/**
	 * Commit runs only after both the delete and the command update succeed; a failure in either
	 * leads to rollback and a rethrow. For example, deleting hardware 5 leaves every command that
	 * pointed at 5 with hardware_device_id 0.
	 */
	public void deleteHardware(int hardwareId) throws SQLException {
		String sql = "delete from hardware where hardware_id = ?";
		String sqlCommand = "update command set hardware_device_id = 0 "
				+ "where hardware_device_id = ?";

		Connection con = null;
		PreparedStatement ps = null;

		try {

			con = getConnection();
			ps = con.prepareStatement(sql);
			ps.setInt(1, hardwareId);

			ps.executeUpdate();

			// detach commands that referred to the deleted hardware
			ps = con.prepareStatement(sqlCommand);
			ps.setInt(1, hardwareId);

			ps.executeUpdate();

			commit(con);

		} catch (SQLException e) {
			log.error("deleteHardware - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

	}

	public Hardware getHardware(int hardwareId) {
		Hardware hardware = null;

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();

			ps = con.prepareStatement(SELECT + "where h.hardware_id = ?");
			ps.setInt(1, hardwareId);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				hardware = populateHardware(rs);
			}

			closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getHardware - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		return hardware;
	}

	/**
	 * The join keeps only the command with this id and the hardware whose id equals that command's
	 * hardware_device_id, and only the first row is mapped. An unknown command yields null. So
	 * does a command detached to 0, unless a hardware row has id 0.
	 */
	public Hardware getHardwareByCommandId(int commandId) {
		Hardware hardware = null;

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();

			ps = con.prepareStatement(SELECT
					+ "inner join command c on c.command_id = ? "
					+ "and h.hardware_id = c.hardware_device_id");
			ps.setInt(1, commandId);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				hardware = populateHardware(rs);
			}

			closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getHardwareByCommandId - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		return hardware;
	}

	public List<Hardware> getHardwareList() {
		List<Hardware> hardwareList = new ArrayList<Hardware>();

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				hardwareList.add(populateHardware(rs));
			}

			closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getHardwareList - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		// The query has no order by, so the order comes from Hardware's natural ordering.
		Collections.sort(hardwareList);

		return hardwareList;
	}

	public List<Hardware> getHardwareList(String type) {
		List<Hardware> hardwareList = new ArrayList<Hardware>();

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();
			// The type column is left unqualified here, which works because this query reads only
			// the hardware table.
			ps = con.prepareStatement(SELECT + "where type = ?");
			ps.setString(1, type);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				hardwareList.add(populateHardware(rs));
			}

			closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getHardwareList - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		Collections.sort(hardwareList);

		return hardwareList;
	}

	/**
	 * Reads the current row by column name, so SELECT must keep these names. x10 is read with
	 * getBoolean, mirroring setBoolean on write.
	 */
	private Hardware populateHardware(ResultSet rs) throws SQLException {
		Hardware hardware = new Hardware();

		hardware.setHardwareId(rs.getInt("hardware_id"));
		hardware.setName(rs.getString("name"));
		hardware.setType(rs.getString("type"));
		hardware.setMode(rs.getString("mode"));
		hardware.setInitCommand(rs.getString("initCommand"));
		hardware.setHost(rs.getString("host"));
		hardware.setPort(rs.getInt("port"));
		hardware.setSerialPort(rs.getInt("serial_port"));
		hardware.setBaudRate(rs.getInt("baud"));
		hardware.setFlowControlIn(rs.getInt("flow_in"));
		hardware.setFlowControlOut(rs.getInt("flow_out"));
		hardware.setDatabits(rs.getInt("databits"));
		hardware.setStopbits(rs.getInt("stopbits"));
		hardware.setParity(rs.getInt("parity"));
		hardware.setTimeout(rs.getInt("timeout"));
		hardware.setX10(rs.getBoolean("x10"));
		hardware.setUploadKey(rs.getInt("upload_key"));

		return hardware;
	}
}
