/*
 * Runs SchedulerServer against the database in scheduler.properties, with RecordingJob as every
 * row's class, so each firing stores its trigger in FIRED under the row's function name. Each test
 * fills scheduler_action with rows, calls runServer or main, then polls with fired or reads job
 * keys with scheduled. SchedulerServer keeps its scheduler, started flag, cls and Fun in static
 * fields, so stop shuts the scheduler down and resets all of them and FIRED after every test.
 * Without that, jobs from one test would keep firing into the next.
 */
package com.EvraVio.Scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.EvraVio.DB.DB;
import com.EvraVio.DB.DBMSTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.matchers.GroupMatcher;

public class SchedulerServerTest {

	/** Records the trigger that fired each function name. */
	public static class RecordingJob implements Job {
		public void execute(JobExecutionContext context)
		{
			// A later firing of the same function overwrites the earlier trigger, which is
			// harmless since tests only check the trigger's type and settings.
			FIRED.put(context.getMergedJobDataMap().getString("thisFunction"), context.getTrigger());
		}
	}

	static final String JOB = RecordingJob.class.getName();
	/**
	 * Concurrent because Quartz worker threads write here while the test thread polls.
	 */
	static final Map<String, Trigger> FIRED = new ConcurrentHashMap<String, Trigger>();

	/** Loads schema.sql and replaces the table's rows: function_name, expression, time_interval, status, serverid per row. */
	static void rows(String... values) throws Exception
	{
		try (Connection con = DBMSTest.connect()) {
			con.createStatement().execute(new String(Files.readAllBytes(Paths.get("schema.sql"))));
			con.createStatement().execute("DELETE FROM scheduler_action");
			PreparedStatement insert = con.prepareStatement("INSERT INTO scheduler_action "
					+ "(class_name, function_name, expression, time_interval, status, serverid) VALUES (?, ?, ?, ?, ?, ?)");
			// values is read five at a time, so its length must be a multiple of five; ten values
			// give two rows.
			for (int i = 0; i < values.length; i += 5) {
				insert.setString(1, JOB);
				for (int j = 0; j < 5; j++) {
					insert.setString(j + 2, values[i + j]);
				}
				insert.executeUpdate();
			}
		}
	}

	static Trigger fired(String function) throws InterruptedException
	{
		// Waits at most 50 × 100 ms = 5 s and returns null if the function never fired.
		for (int i = 0; i < 50 && !FIRED.containsKey(function); i++) {
			Thread.sleep(100);
		}
		return FIRED.get(function);
	}

	static Set<String> scheduled() throws Exception
	{
		Set<String> functions = new HashSet<String>();
		// Reads the static scheduler directly, so it must run after runServer has set it.
		for (JobKey key : SchedulerServer.scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
			functions.add(SchedulerServer.scheduler.getJobDetail(key).getJobDataMap().getString("thisFunction"));
		}
		return functions;
	}

	@After
	public void stop() throws Exception
	{
		// The scheduler is still null when runServer failed before creating one, as in the error
		// test.
		if (SchedulerServer.scheduler != null) {
			SchedulerServer.scheduler.shutdown(true);
		}
		SchedulerServer.scheduler = null;
		SchedulerServer.isStarted = false;
		SchedulerServer.cls.clear();
		SchedulerServer.Fun.clear();
		FIRED.clear();
	}

	@Test
	public void mainSchedulesEveryRowFromTheSettingsFile() throws Exception
	{
		// The second row has status 0 and no serverid yet is still expected to fire, so main with
		// only a settings file filters on neither column.
		rows("every", null, "1", "100", "s1",
				"other", "* * * * * ?", null, "0", null);
		SchedulerServer.main(new String[] { "scheduler.properties" });
		assertTrue(fired("every") instanceof SimpleTrigger);
		assertTrue(fired("other") instanceof CronTrigger);
		assertEquals(new HashSet<String>(Arrays.asList("every", "other")), SchedulerServer.Fun);
	}

	@Test
	public void serviceIdSchedulesOnlyThatServersActiveRows() throws Exception
	{
		rows("mine", null, "1", "100", "s1",
				"otherServer", null, "1", "100", "s2",
				"inactive", null, "1", "0", "s1");
		// With s1 given, only the active s1 row may get a job; the s2 row and the status 0 row
		// must be left out.
		new SchedulerServer().runServer(DBMSTest.db(), "s1");
		assertTrue(fired("mine") != null);
		assertEquals(new HashSet<String>(Arrays.asList("mine")), scheduled());
	}

	@Test
	public void cronRowFiresOnItsExpression() throws Exception
	{
		// A 600 s interval would first repeat ten minutes on, so a cron trigger firing within the
		// five-second wait shows the expression took priority.
		rows("cron", "* * * * * ?", "600", "100", "s1");
		new SchedulerServer().runServer(DBMSTest.db());
		assertEquals("* * * * * ?", ((CronTrigger) fired("cron")).getCronExpression());
	}

	@Test
	public void nullExpressionFiresForeverOnItsIntervalAndBlankSchedulesNothing() throws Exception
	{
		rows("interval", null, "1", "100", "s1",
				"blank", " ", "1", "100", "s1");
		new SchedulerServer().runServer(DBMSTest.db());
		SimpleTrigger trigger = (SimpleTrigger) fired("interval");
		// time_interval 1 becomes 1000 ms, so the column holds seconds.
		assertEquals(1000, trigger.getRepeatInterval());
		assertEquals(SimpleTrigger.REPEAT_INDEFINITELY, trigger.getRepeatCount());
		// The blank expression row gets no job at all.
		assertEquals(new HashSet<String>(Arrays.asList("interval")), scheduled());
	}

	@Test
	public void classInClsTakesItsIntervalOverItsExpression() throws Exception
	{
		SchedulerServer.cls.add(JOB);
		// The cron expression only matches in a far later year, so a firing within five seconds
		// proves the interval was used for a class listed in cls.
		rows("listed", "0 0 0 1 1 ? 2099", "1", "100", "s1");
		new SchedulerServer().runServer(DBMSTest.db());
		assertTrue(fired("listed") instanceof SimpleTrigger);
	}

	@Test
	public void intervalRowsLeaveTheRunningSchedulerReachable() throws Exception
	{
		rows("interval", null, "1", "100", "s1");
		new SchedulerServer().runServer(DBMSTest.db());
		assertTrue(SchedulerServer.isStarted);
		assertTrue(SchedulerServer.scheduler.isStarted());
		SchedulerServer.scheduler.shutdown(true);
		assertTrue(SchedulerServer.scheduler.isShutdown());
	}

	/** Runs runServer and returns what it printed. */
	static String printed(DB db) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// The PrintStream autoflushes, and restoring System.out in finally keeps later output on
		// the console even if runServer throws.
		System.setOut(new PrintStream(out, true));
		try {
			new SchedulerServer().runServer(db);
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	@Test
	public void connectionOrReadErrorIsPrintedAndSchedulesNothing() throws Exception
	{
		rows("interval", null, "1", "100", "s1");
		new SchedulerServer().runServer(DBMSTest.db());
		// A normal run and stop first, so the error cases start from a reset static state.
		fired("interval");
		stop();

		DB db = DBMSTest.db();
		db.setPassword("wrong");
		// The connection failure must be printed rather than thrown, and must leave no scheduler
		// behind.
		assertTrue(printed(db).contains("Opning conection error"));
		assertNull(SchedulerServer.scheduler);
		assertFalse(SchedulerServer.isStarted);

		try (Connection con = DBMSTest.connect()) {
			// Dropping time_interval makes the row read fail, and the printed error is expected to
			// name that column.
			con.createStatement().execute("ALTER TABLE scheduler_action DROP COLUMN time_interval");
			try {
				assertTrue(printed(DBMSTest.db()).contains("time_interval"));
				assertNull(SchedulerServer.scheduler);
			} finally {
				// Dropped rather than restored, since rows runs schema.sql before it touches the
				// table again.
				con.createStatement().execute("DROP TABLE scheduler_action");
			}
		}
	}
}
