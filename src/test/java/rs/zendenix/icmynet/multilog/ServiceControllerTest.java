/*
 * Integration tests that drive the service through ServiceController against a real database and
 * real UDP ports. Each test starts from a reset database with fresh free syslog and trap ports
 * stored as settings, and tearDown stops both services so the next test can bind again. Port state
 * is probed from outside by trying to bind the port, and background work is awaited by polling
 * with timeouts.
 */
package rs.zendenix.icmynet.multilog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobKey;
import org.snmp4j.mp.SnmpConstants;

import rs.zendenix.icmynet.model.multilog.ObservationType;
import rs.zendenix.icmynet.multilog.configuration.MultilogConfigurationUpdateException;
import rs.zendenix.icmynet.multilog.scheduling.MultilogScheduler;
import rs.zendenix.icmynet.multilog.syslog.SyslogProcessor;

/**
 * Start and stop, configuration changes and the refresh of the exporter licence limit.
 */
public class ServiceControllerTest {

	private int syslogPort;
	private int trapPort;

	@Before
	public void setUp() throws Exception {
		// Reset waits for earlier syslog threads to end and reloads the schema, so it must come
		// before the settings written below.
		TestDatabase.reset();
		syslogPort = TestDatabase.freeUdpPort();
		trapPort = TestDatabase.freeUdpPort();
		TestDatabase.setting("SYSLOG_PORT", syslogPort);
		TestDatabase.setting("TRAP_PORT", trapPort);
	}

	@After
	public void tearDown() {
		ServiceController.get().stopBoth();
	}

	/**
	 * Opening a socket on the port fails only when something already holds it, so a
	 * SocketException means bound; a successful probe socket is closed at once.
	 */
	private static boolean bound(int port) {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			return false;
		} catch (SocketException e) {
			return true;
		}
	}

	@Test
	public void startBindsBothPortsFromTheSettingsAndStopFreesThem() throws Exception {
		// Starts the service through main; the syslog port is bound asynchronously, so it is
		// awaited, while the trap port is checked once after.
		ServiceController.main(new String[0]);
		assertTrue(TestDatabase.await(() -> bound(syslogPort), 5000));
		assertTrue(bound(trapPort));
		// Both groups' sampler jobs must exist in the shared Quartz scheduler; the syslog one can
		// take up to 20 s to appear.
		assertTrue(TestDatabase.await(() -> MultilogScheduler.get().scheduler().checkExists(JobKey.jobKey("sampler", "syslog")), 20000));
		assertTrue(MultilogScheduler.get().scheduler().checkExists(JobKey.jobKey("sampler", "snmptrap")));

		ServiceController.get().stopBoth();
		// The syslog port is given a longer wait than the trap port, which is checked once right
		// after.
		assertTrue("syslog port freed", TestDatabase.await(() -> !bound(syslogPort), 10000));
		assertTrue("trap port freed", !bound(trapPort));
	}

	@Test
	public void configurationChangesMoveTheListenersAndABusyPortKeepsTheOldOne() throws Exception {
		TestDatabase.startService();
		// Cleanup intervals are stored in thousands of messages, so 7 becomes a trigger of 7000
		// after the reload.
		TestDatabase.setting("SYSLOG_CLEANUP_INTERVAL", 7);
		ServiceController.get().notifyOnConfigurationChange(ObservationType.SYSLOG_CLEANUP);
		assertEquals(7000, SyslogProcessor.getInstance().getCleanupTrigger());

		int newSyslogPort = TestDatabase.freeUdpPort();
		int newTrapPort = TestDatabase.freeUdpPort();
		TestDatabase.setting("SYSLOG_PORT", newSyslogPort);
		TestDatabase.setting("TRAP_PORT", newTrapPort);
		// Changed settings take effect only when their observers are notified; the stored values
		// alone move nothing.
		ServiceController.get().notifyOnConfigurationChange(ObservationType.SYSLOG_PORT);
		// a cleanup reload in between leaves the trap listener's port to the port change
		ServiceController.get().notifyOnConfigurationChange(ObservationType.TRAP_CLEANUP);
		ServiceController.get().notifyOnConfigurationChange(ObservationType.TRAP_PORT);
		// The new trap port is bound when notify returns, while the old one is awaited for up to 5
		// s.
		assertTrue(bound(newTrapPort));
		assertTrue(TestDatabase.await(() -> !bound(trapPort), 5000));
		assertTrue(bound(newSyslogPort));
		// the collector swaps sockets at its next receive timeout
		assertTrue(TestDatabase.await(() -> !bound(syslogPort), 10000));

		// Holding an open socket keeps this port busy, so the trap listener cannot move onto it.
		try (DatagramSocket busy = new DatagramSocket(0)) {
			TestDatabase.setting("TRAP_PORT", busy.getLocalPort());
			try {
				// The refused change surfaces as an exception carrying the observation type, and
				// the listener stays on its previous port.
				ServiceController.get().notifyOnConfigurationChange(ObservationType.TRAP_PORT);
				fail("a busy trap port is refused");
			} catch (MultilogConfigurationUpdateException e) {
				assertEquals(ObservationType.TRAP_PORT, e.getType());
			}
			assertTrue(bound(newTrapPort));
		}
	}

	@Test
	public void syslogAndTrapStoppedAndStartedOnTheSameControllerStoreAndSampleAgain() throws Exception {
		TestDatabase.startService();
		ServiceController controller = ServiceController.get();
		// Both halves are stopped and later restarted on the same controller instance.
		controller.stopSyslog();
		controller.stopTrap();
		// Waits for the syslog dispatcher and collector threads to end before the limit is
		// changed.
		TestDatabase.awaitStopped();
		// a licence refresh while the trap service is stopped
		TestDatabase.limitExporters(5);
		// The limit reaches the syslog processor even though both services are stopped.
		assertEquals(5, SyslogProcessor.getInstance().getAllowedExporters());

		controller.startSyslog();
		controller.startTrap();
		assertTrue(TestDatabase.await(() -> MultilogScheduler.get().scheduler().checkExists(JobKey.jobKey("sampler", "syslog")), 20000));
		// PRI 11 decodes as 8 × 1 + 3, facility 1 and severity 3.
		TestDatabase.sendSyslog("127.0.0.1", syslogPort, "<11>after restart");
		TestDatabase.sendTraps("127.0.0.1", trapPort, SnmpConstants.version2c, TestDatabase.trap("1.3.6.1.4.1.99.0.1"));
		// Gives the receivers time to take in the message and the trap before the writer jobs are
		// run.
		Thread.sleep(500);
		// Runs each group's scheduled writer now instead of waiting for its schedule, then the
		// syslog sampler.
		for (String group : new String[] { "syslog", "snmptrap" }) {
			MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey("writer_scheduled", group));
		}
		MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey("sampler", "syslog"));
		// One stored syslog message, one stored trap and taken counts summing to 1 show that
		// storing and sampling resumed after the restart.
		assertTrue(TestDatabase.await(() -> TestDatabase.count("SELECT count(*) FROM multilog.syslog_message") == 1
				&& TestDatabase.count("SELECT count(*) FROM multilog.trap_message") == 1
				&& TestDatabase.count("SELECT sum(taken) FROM multilog.syslog_performance") == 1, 10000));
	}
}
