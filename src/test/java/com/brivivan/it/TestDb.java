package com.brivivan.it;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests read behind the webapp: the database rows and EchoServer's output.
 */
public class TestDb {

	/**
	 * Database name from the brivivan.db system property, brivivan by default; user and password
	 * are fixed.
	 */
	public static final String DB = System.getProperty("brivivan.db", "brivivan");

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + DB, "brivivan", "brivivan");
	}

	/** The first column of every row the query returns, as text. */
	public static List<String> column(String sql, Object... params) throws SQLException {
		List<String> values = new ArrayList<String>();
		// Each call opens and closes its own connection, so it never shares a transaction with the
		// code under test.
		try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are numbered from 1.
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getString(1));
				}
			}
		}
		return values;
	}

	/** The first column of the first row, or null. */
	public static String value(String sql, Object... params) throws SQLException {
		List<String> values = column(sql, params);
		return values.isEmpty() ? null : values.get(0);
	}

	public static int update(String sql, Object... params) throws SQLException {
		try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	/** Waits until EchoServer's output holds the text; true when it does. */
	public static boolean echoed(String text, long millis) throws IOException, InterruptedException {
		// Log path from the echo.log property, target/echoserver.log by default; a missing file
		// counts as no match yet.
		String log = System.getProperty("echo.log", "target/echoserver.log");
		long end = System.currentTimeMillis() + millis;
		do {
			if (Files.exists(Paths.get(log))
					&& new String(Files.readAllBytes(Paths.get(log)), StandardCharsets.UTF_8).contains(text)) {
				return true;
			}
			// The file is read whole every 200 ms, and at least one check is made even when millis
			// is zero or negative.
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
