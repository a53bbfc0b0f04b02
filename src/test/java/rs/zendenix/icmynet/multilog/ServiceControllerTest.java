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

import rs.zendenix.icmynet.model.multilog.ObservationType;
import rs.zendenix.icmynet.multilog.configuration.MultilogConfigurationUpdateException;
import rs.zendenix.icmynet.multilog.scheduling.MultilogScheduler;
import rs.zendenix.icmynet.multilog.syslog.SyslogProcessor;

/**
 * Job 1 (start and stop) and job 16 (configuration changes).
 */
public class ServiceControllerTest {

	private int syslogPort;
	private int trapPort;

	@Before
	public void setUp() throws Exception {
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

	private static boolean bound(int port) {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			return false;
		} catch (SocketException e) {
			return true;
		}
	}

	@Test
	public void startBindsBothPortsFromTheSettingsAndStopFreesThem() throws Exception {
		ServiceController.main(new String[0]);
		assertTrue(TestDatabase.await(() -> bound(syslogPort), 5000));
		assertTrue(bound(trapPort));
		assertTrue(TestDatabase.await(() -> MultilogScheduler.get().scheduler().checkExists(JobKey.jobKey("sampler", "syslog")), 20000));
		assertTrue(MultilogScheduler.get().scheduler().checkExists(JobKey.jobKey("sampler", "snmptrap")));

		ServiceController.get().stopBoth();
		assertTrue("syslog port freed", TestDatabase.await(() -> !bound(syslogPort), 10000));
		assertTrue("trap port freed", !bound(trapPort));
	}

	@Test
	public void configurationChangesMoveTheListenersAndABusyPortKeepsTheOldOne() throws Exception {
		TestDatabase.startService();
		TestDatabase.setting("SYSLOG_CLEANUP_INTERVAL", 7);
		ServiceController.get().notifyOnConfigurationChange(ObservationType.SYSLOG_CLEANUP);
		assertEquals(7000, SyslogProcessor.getInstance().getCleanupTrigger());

		int newSyslogPort = TestDatabase.freeUdpPort();
		int newTrapPort = TestDatabase.freeUdpPort();
		TestDatabase.setting("SYSLOG_PORT", newSyslogPort);
		TestDatabase.setting("TRAP_PORT", newTrapPort);
		ServiceController.get().notifyOnConfigurationChange(ObservationType.SYSLOG_PORT);
		ServiceController.get().notifyOnConfigurationChange(ObservationType.TRAP_PORT);
		assertTrue(bound(newTrapPort));
		assertTrue(TestDatabase.await(() -> !bound(trapPort), 5000));
		assertTrue(bound(newSyslogPort));
		// the collector swaps sockets at its next receive timeout
		assertTrue(TestDatabase.await(() -> !bound(syslogPort), 10000));

		try (DatagramSocket busy = new DatagramSocket(0)) {
			TestDatabase.setting("TRAP_PORT", busy.getLocalPort());
			try {
				ServiceController.get().notifyOnConfigurationChange(ObservationType.TRAP_PORT);
				fail("a busy trap port is refused");
			} catch (MultilogConfigurationUpdateException e) {
				assertEquals(ObservationType.TRAP_PORT, e.getType());
			}
			assertTrue(bound(newTrapPort));
		}
	}
}
