/*
 * Builds a DB from the database settings in scheduler.properties and checks that DBMS runs plain
 * and parameterised queries. It also checks that DBMS throws on a failing query and frees its
 * server connection once closed. connect opens a second JDBC connection with the same settings, so
 * the test can look up the closed connection's id in the server's process list.
 */
package com.EvraVio.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class DBMSTest {

	/** A DB with its defaults and the shipped scheduler.properties' database. */
	public static DB db() throws Exception
	{
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream("scheduler.properties")) {
			prop.load(in);
		}
		DB db = new DB();
		db.setSqlURL(prop.getProperty("sqlURL"));
		db.setUsername(prop.getProperty("username"));
		db.setPassword(prop.getProperty("password"));
		return db;
	}

	public static Connection connect() throws Exception
	{
		DB db = db();
		return DriverManager.getConnection(db.getSqlURL(), db.getUsername(), db.getPassword());
	}

	@Test
	public void runsQueriesAndLeavesNoConnectionOpen() throws Exception
	{
		DBMS dbms = new DBMS(db());
		dbms.setConectionDMBS();
		ResultSet res = dbms.runQury("SELECT CONNECTION_ID()");
		assertTrue(res.next());
		// Kept so that, after closing, the process list can be searched for this exact connection.
		long id = res.getLong(1);
		res = dbms.runQury("SELECT CONCAT(?, '!')", "it's");
		assertTrue(res.next());
		assertEquals("it's!", res.getString(1));
		assertFalse(res.next());
		try {
			dbms.runQury("SELECT * FROM no_such_table");
			// Reaching here means the failed query returned a result instead of throwing, such as
			// the previous rows.
			fail("a failed query returned the previous rows");
		} catch (SQLException e) {
		}
		dbms.closeConction();

		try (Connection con = connect();
				PreparedStatement open = con.prepareStatement("SELECT COUNT(*) FROM information_schema.processlist WHERE id=?")) {
			open.setLong(1, id);
			// Starting at 1 makes the loop query at least once, and it polls up to 20 times 100 ms
			// apart, so the server has about two seconds to drop the connection before count must
			// be 0.
			long count = 1;
			for (int i = 0; i < 20 && count > 0; i++) {
				Thread.sleep(100);
				ResultSet left = open.executeQuery();
				left.next();
				count = left.getLong(1);
			}
			assertEquals(0, count);
		}
	}
}
