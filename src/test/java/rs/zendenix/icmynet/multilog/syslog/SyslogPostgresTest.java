/*
 * Gives each test a fresh database and service in PostgreSQL mode, sends syslog datagrams to the
 * UDP port, and triggers the syslog writer and sampler jobs instead of waiting for their
 * schedules. The tests check the stored rows and their weekly partition, severity counters and
 * performance sums, how pending counters survive a stop and start, and the exporter limit.
 */
package rs.zendenix.icmynet.multilog.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobKey;

import rs.zendenix.icmynet.multilog.ServiceController;
import rs.zendenix.icmynet.multilog.TestDatabase;
import rs.zendenix.icmynet.multilog.partition.PartitionDateFormat;
import rs.zendenix.icmynet.multilog.scheduling.MultilogScheduler;

/**
 * Syslog reception, storage and sampling in PostgreSQL mode, through the UDP port and the
 * scheduled jobs.
 */
public class SyslogPostgresTest {

	private int port;

	@Before
	public void setUp() throws Exception {
		TestDatabase.reset();
		port = TestDatabase.freeUdpPort();
		TestDatabase.setting("SYSLOG_PORT", port);
		TestDatabase.setting("TRAP_PORT", TestDatabase.freeUdpPort());
		TestDatabase.startService();
	}

	@After
	public void tearDown() {
		ServiceController.get().stopBoth();
	}

	private static void send(String from, int port, String text) throws Exception {
		TestDatabase.sendSyslog(from, port, text);
	}

	@Test
	public void messagesAreWrittenToTheWeeklyPartitionAndSampled() throws Exception {
		// All three datagrams count as taken, but the one without a PRI is not stored, and the
		// second loses its trailing NUL.
		send("127.0.0.1", port, "<131>disk failed");
		send("127.0.0.1", port, "<14>user logged in\0");
		send("127.0.0.1", port, "no priority here");
		Thread.sleep(500);
		MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey("writer_scheduled", "syslog"));
		assertTrue(TestDatabase.await(() -> TestDatabase.count("SELECT count(*) FROM multilog.syslog_message") == 2, 10000));
		assertEquals(1, TestDatabase.count("SELECT count(*) FROM multilog.syslog_message WHERE severity = 3 AND facility = 16 "
				+ "AND exporter = '127.0.0.1' AND message = 'disk failed'"));
		assertEquals(1, TestDatabase.count("SELECT count(*) FROM multilog.syslog_message WHERE message = 'user logged in'"));
		// Both rows are in the partition whose suffix PartitionDateFormat gives for the current
		// date.
		assertEquals(2, TestDatabase.count("SELECT count(*) FROM multilog.syslog_message_" + PartitionDateFormat.getSuffix(new Date())));

		MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey("sampler", "syslog"));
		// sums, since the five-minute sampler may also run meanwhile
		assertTrue(TestDatabase.await(() -> TestDatabase.count("SELECT sum(taken) FROM multilog.syslog_performance") == 3, 10000));
		// PRI 131 counts for severity 3, and PRI 14 (facility 1, severity 6) for severity 6.
		assertEquals(1, TestDatabase.count("SELECT sum(count) FROM multilog.severity_exporter_counter WHERE severity = 3"));
		assertEquals(1, TestDatabase.count("SELECT sum(count) FROM multilog.severity_exporter_counter WHERE severity = 6"));
	}

	@Test
	public void countsPendingAtStopAreTakenBackAtTheNextStart() throws Exception {
		// keep stop and start within one five-minute sampling slot
		long toSlotEnd = 300000 - System.currentTimeMillis() % 300000;
		// toSlotEnd is the time in milliseconds to the next multiple of 300000 since the epoch;
		// with a remainder of 297000 it is 3000, under 5000, so the test first sleeps 3500 ms into
		// the next slot.
		if (toSlotEnd < 5000) {
			Thread.sleep(toSlotEnd + 500);
		}
		send("127.0.0.1", port, "<11>before stop");
		send("127.0.0.1", port, "<11>before stop again");
		Thread.sleep(500);
		ServiceController.get().stopBoth();
		// On stop, the two pending severity 3 counts are written as one row whose time is later
		// than now.
		assertTrue(TestDatabase.await(() -> TestDatabase.count("SELECT count FROM multilog.severity_exporter_counter "
				+ "WHERE severity = 3 AND time > now()") == 2, 10000));
		TestDatabase.awaitStopped();

		TestDatabase.startService();
		// At start that row is taken back, leaving the table empty; the next sample writes the two
		// taken-back counts plus the new one as 3.
		assertTrue(TestDatabase.await(() -> TestDatabase.count("SELECT count(*) FROM multilog.severity_exporter_counter") == 0, 10000));
		send("127.0.0.1", port, "<11>after start");
		Thread.sleep(500);
		MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey("sampler", "syslog"));
		assertTrue(TestDatabase.await(() -> TestDatabase.count("SELECT count FROM multilog.severity_exporter_counter "
				+ "WHERE severity = 3") == 3, 10000));
	}

	@Test
	public void exportersPastTheLicenceLimitAreObfuscated() throws Exception {
		// With one exporter allowed, the second address's message is stored under its own address
		// with a notice text in place of its own, and the sampler counts it once.
		TestDatabase.limitExporters(1);
		send("127.0.0.1", port, "<11>first exporter");
		send("127.0.0.2", port, "<11>second exporter");
		Thread.sleep(500);
		MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey("writer_scheduled", "syslog"));
		assertTrue(TestDatabase.await(() -> TestDatabase.count("SELECT count(*) FROM multilog.syslog_message") == 2, 10000));
		assertEquals(1, TestDatabase.count("SELECT count(*) FROM multilog.syslog_message WHERE exporter = '127.0.0.1' AND message = 'first exporter'"));
		assertEquals(1, TestDatabase.count("SELECT count(*) FROM multilog.syslog_message WHERE exporter = '127.0.0.2' AND message LIKE '%exceeded the number of exporters%'"));
		MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey("sampler", "syslog"));
		assertTrue(TestDatabase.await(() -> TestDatabase.count("SELECT sum(obfuscated) FROM multilog.syslog_performance") == 1, 10000));
	}
}
