/*
 * Integration tests for eventlog alarms: alarms and one mail recipient are inserted straight into
 * the database, messages either travel through the running service or are handed to
 * SyslogAlarmTrigger directly, and results are read back as rows of the event table and mails
 * caught by a local GreenMail SMTP server. Each test resets the database, stores free syslog, trap
 * and SMTP ports as settings and clears the static maps of pending multi-message alarms, so
 * nothing carries over between tests.
 */
package rs.zendenix.icmynet.multilog.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobKey;
import org.snmp4j.mp.SnmpConstants;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;
import rs.zendenix.icmynet.multilog.ServiceController;
import rs.zendenix.icmynet.multilog.TestDatabase;
import rs.zendenix.icmynet.multilog.scheduling.MultilogScheduler;
import rs.zendenix.icmynet.multilog.syslog.SyslogAlarmCleaner;
import rs.zendenix.icmynet.multilog.syslog.SyslogAlarmTrigger;
import rs.zendenix.icmynet.multilog.trap.TrapAlarmTrigger;

/**
 * Syslog and trap alarms, closing active alarms; mail to GreenMail.
 */
public class AlarmTest {

	private GreenMail mail;
	private int syslogPort;
	private int trapPort;

	@Before
	public void setUp() throws Exception {
		TestDatabase.reset();
		// The assignment inside the call keeps the port in the field for later sends and stores it
		// as a setting in one step.
		TestDatabase.setting("SYSLOG_PORT", syslogPort = TestDatabase.freeUdpPort());
		TestDatabase.setting("TRAP_PORT", trapPort = TestDatabase.freeUdpPort());
		int smtp;
		// Port 0 picks a free TCP port; the socket is closed before GreenMail binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			smtp = socket.getLocalPort();
		}
		for (String[] s : new String[][] { { "SMTP_HOST", "127.0.0.1" }, { "SMTP_PORT", "" + smtp }, { "SMTP_FROM", "log@x.rs" } }) {
			// The positional insert relies on the column order module, name, value, all three
			// under the mail module.
			TestDatabase.update("INSERT INTO system_property VALUES ('mail', ?, ?)", s[0], s[1]);
		}
		// User 1 is the only recipient; alarm() links every alarm to this user.
		TestDatabase.update("INSERT INTO users VALUES (1, 'ann', 'ann@x.rs')");
		// pending multi-message alarms are static
		for (Class<?> c : new Class<?>[] { SyslogAlarmTrigger.class, TrapAlarmTrigger.class }) {
			// The map is static and private, so reflection reaches it; without clearing, matches
			// counted in an earlier test would count here too.
			Field field = c.getDeclaredField("multiMessageEvents");
			field.setAccessible(true);
			((Map<?, ?>) field.get(null)).clear();
		}
		// Listens on the port stored in SMTP_PORT, so mails sent during the test arrive here.
		mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
		mail.start();
	}

	@After
	public void tearDown() {
		ServiceController.get().stopBoth();
		mail.stop();
	}

	/**
	 * The positional values are id, name, type, criterion, level 3, message 'msg', instant flag,
	 * message count and window in seconds, as in EventlogAlarm; the name is "a" plus the id, e.g.
	 * 5 gives a5, which the mail subjects show.
	 */
	private static void alarm(int id, String type, String criterion, boolean instant, int count, int window) throws Exception {
		TestDatabase.update("INSERT INTO eventlog_alarm VALUES (?, ?, ?, ?, 3, 'msg', ?, ?, ?)", id, "a" + id, type, criterion,
				instant, count, window);
		TestDatabase.update("INSERT INTO eventlog_alarm_user VALUES (?, 1)", id);
	}

	private static long events(String where, Object... parameters) throws Exception {
		// Counts only events of module 1; the where text is pasted into the query, so its
		// placeholders take the given parameters.
		return TestDatabase.count("SELECT count(*) FROM event WHERE module_id = 1 AND " + where, parameters);
	}

	private String mails(int count) throws Exception {
		// Fails unless at least count mails arrive within 10 s, then joins first recipient,
		// subject and body of every mail into one text.
		assertTrue(mail.waitForIncomingEmail(10000, count));
		StringBuilder text = new StringBuilder();
		for (MimeMessage m : mail.getReceivedMessages()) {
			text.append(m.getAllRecipients()[0]).append(' ').append(m.getSubject()).append('\n').append(GreenMailUtil.getBody(m));
		}
		return text.toString();
	}

	/**
	 * Builds a message directly, bypassing the listener; severity and facility stay unset.
	 */
	private static SyslogMessage message(String exporter, String text, long time) {
		SyslogMessage message = new SyslogMessage();
		message.setExporterAddress(IPAddressFactory.createAddress(exporter));
		message.setMessage(text);
		message.setTime(new Date(time));
		return message;
	}

	private static void check(SyslogMessage... messages) {
		// A new trigger over just these messages runs the alarm check in the calling thread, so
		// the test can assert right after.
		new SyslogAlarmTrigger(Arrays.asList(messages)).checkForTriggeredAlarms();
	}

	@Test
	public void syslogBatchRaisesInstantAndMultiMessageEventsAndMails() throws Exception {
		// Both alarms match "fail": alarm 1 fires per match, alarm 2 needs two matches within 60
		// s.
		alarm(1, "SYSLOG", "(CONTAINS MESSAGE \"fail\")", true, 1, 60);
		alarm(2, "SYSLOG", "(CONTAINS MESSAGE \"fail\")", false, 2, 60);
		TestDatabase.startService();
		// PRI 131 decodes as 8 × 16 + 3, facility 16 and severity 3; only the two "disk failed"
		// texts match.
		TestDatabase.sendSyslog("127.0.0.1", syslogPort, "<131>disk failed", "<131>disk failed", "<14>all fine");
		Thread.sleep(1000);
		// The writer job is run by hand so the batch is stored and checked without waiting for its
		// schedule.
		MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey("writer_scheduled", "syslog"));
		assertTrue(TestDatabase.await(() -> events("true") == 2, 10000));
		// The two instant matches from one exporter merge into one closed event with count 2, its
		// triggering values naming the matched field.
		assertEquals(1, events("source_description = 'SCOPE_ID=1;EXPORTER=127.0.0.1' AND count = 2 AND end_time IS NOT NULL "
				+ "AND category = 'SYSLOG' AND triggering_values = 'MESSAGE = disk failed; '"));
		// Alarm 2 reached its count of 2, so its event stays open.
		assertEquals(1, events("source_description = 'SCOPE_ID=2;EXPORTER=127.0.0.1' AND count = 2 AND end_time IS NULL"));
		String text = mails(2);
		// Each alarm sends ann an activation mail whose subject carries the alarm name.
		assertTrue(text, text.contains("ann@x.rs [eventlog] Alarm a1 activated") && text.contains("Count: 2")
				&& text.contains("ann@x.rs [eventlog] Alarm a2 activated"));
	}

	@Test
	public void trapBatchRaisesEventsAndMails() throws Exception {
		// Only the first of the two traps has the watched OID; instant alarm 3 and one-message
		// alarm 4 both fire on it.
		alarm(3, "SNMP_TRAP", "(= TRAP_OID \"1.3.6.1.4.1.99.0.1\")", true, 1, 60);
		alarm(4, "SNMP_TRAP", "(= TRAP_OID \"1.3.6.1.4.1.99.0.1\")", false, 1, 60);
		TestDatabase.startService();
		TestDatabase.sendTraps("127.0.0.1", trapPort, SnmpConstants.version2c, TestDatabase.trap("1.3.6.1.4.1.99.0.1"),
				TestDatabase.trap("1.3.6.1.4.1.99.0.2"));
		Thread.sleep(1000);
		MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey("writer_scheduled", "snmptrap"));
		assertTrue(TestDatabase.await(() -> events("true") == 2, 10000));
		assertEquals(1, events("source_description = 'SCOPE_ID=3;EXPORTER=127.0.0.1' AND count = 1 AND end_time IS NOT NULL "
				+ "AND category = 'SNMP_TRAP' AND triggering_values = 'TRAP_OID = 1.3.6.1.4.1.99.0.1; '"));
		// A multi-message alarm with count 1 is raised by the single trap and stays open.
		assertEquals(1, events("source_description = 'SCOPE_ID=4;EXPORTER=127.0.0.1' AND end_time IS NULL"));
		String text = mails(2);
		assertTrue(text, text.contains("Alarm a3 activated") && text.contains("Alarm a4 activated"));
	}

	@Test
	public void activeEventlogEventsAreClosedAndMailed() throws Exception {
		alarm(5, "SYSLOG", "(CONTAINS MESSAGE \"x\")", true, 1, 60);
		// A second module row allows an open event that does not belong to module 1.
		TestDatabase.update("INSERT INTO module VALUES (2, 'netflow')");
		String insert = "INSERT INTO event(module_id, source_description, activator_description, start_time, end_time) VALUES (?, ?, 'a5', now(), ?)";
		// Three events: open for module 1, already ended at the epoch for module 1, and open for
		// module 2.
		TestDatabase.update(insert, 1, "SCOPE_ID=5;EXPORTER=10.0.0.1", null);
		TestDatabase.update(insert, 1, "SCOPE_ID=5;EXPORTER=10.0.0.2", new Timestamp(0));
		TestDatabase.update(insert, 2, "SCOPE_ID=5;EXPORTER=10.0.0.3", null);
		SyslogAlarmCleaner cleaner = new SyslogAlarmCleaner(EntityManagerProvider.empInstance.getEmf().createEntityManager());
		// Ends the open module 1 events and mails about the ones it ended.
		cleaner.sendMails(cleaner.setEndTimeForActive());
		// Only the open module 1 event is closed, at the current time, with the unexpected-end
		// message.
		assertEquals(1, events("end_time > now() - interval '1 minute' AND end_message = 'Alarm deactivated unexpectedly' "
				+ "AND source_description LIKE '%10.0.0.1'"));
		// An event that already ended keeps its end time.
		assertEquals(1, events("end_time = ?", new Timestamp(0)));
		// The other module's open event is left open.
		assertEquals(1, TestDatabase.count("SELECT count(*) FROM event WHERE end_time IS NULL AND module_id = 2"));
		String text = mails(1);
		// The deactivation mail for a5 goes to ann and carries the end message.
		assertTrue(text, text.contains("ann@x.rs [eventlog] Alarm a5 deactivated") && text.contains("Alarm deactivated unexpectedly"));
	}

	@Test
	public void instantEventsMergeAndMultiMessageAlarmsFollowTheirWindow() throws Exception {
		// Alarm 11 fires per match; alarm 12 needs 2 "down" messages within 2 seconds.
		alarm(11, "SYSLOG", "(CONTAINS MESSAGE \"fail\")", true, 1, 60);
		alarm(12, "SYSLOG", "(CONTAINS MESSAGE \"down\")", false, 2, 2);
		long t = System.currentTimeMillis();
		check(message("10.0.0.1", "fail b", t + 1000), message("10.0.0.1", "fail a", t), message("10.0.0.2", "fail c", t),
				message("10.0.0.1", "fail d", t + 2000));
		assertEquals(1, events("source_ip = '10.0.0.1' AND count = 3 AND start_time = ? AND end_time = ?", new Timestamp(t),
				new Timestamp(t + 2000)));
		assertEquals(1, events("source_ip = '10.0.0.2' AND count = 1"));

		String alarm12 = "source_description = 'SCOPE_ID=12;EXPORTER=10.0.0.1'";
		long now = System.currentTimeMillis();
		// a match older than the window does not count
		check(message("10.0.0.1", "down", now - 5000), message("10.0.0.1", "down", now));
		// Only the match at now lies in the 2 s window, one short of the count of 2, so nothing is
		// raised.
		assertEquals(0, events(alarm12));
		// A second in-window match reaches the count; the event opens with count 2 and starts at
		// the oldest match still in the window, now.
		check(message("10.0.0.1", "down", System.currentTimeMillis()));
		assertEquals(1, events(alarm12 + " AND end_time IS NULL AND count = 2 AND start_time = ?", new Timestamp(now)));
		// After more than the 2 s window both matches have fallen out.
		Thread.sleep(2100);
		// An empty batch still runs the window check on pending alarms, which ends the event.
		check();
		assertEquals(1, events(alarm12 + " AND end_time IS NOT NULL"));
		// Still one row: ending the event updates it instead of adding another.
		assertEquals(1, events(alarm12));
	}
}
