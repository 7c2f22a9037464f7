package com.brivivan.server;

import java.sql.SQLException;

import org.junit.Test;

/**
 * A connection that cannot be made reaches the caller as the SQLException that says why.
 */
public class DbManagerTest {

	@Test(expected = SQLException.class)
	public void anUnreachableDatabaseThrowsTheCause() throws Exception {
		new DbManager("org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:1/brivivan?connectTimeout=2000", "brivivan", "brivivan")
				.getConnection();
	}
}
