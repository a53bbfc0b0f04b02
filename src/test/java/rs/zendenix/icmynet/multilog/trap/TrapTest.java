/*
 * Gives each test a fresh service, sends SNMP v1 and v2c traps to its trap port, and triggers the
 * "snmptrap" writer, sampler and cleaner jobs directly. Traps are checked in trap_message, their
 * bindings in trap_variable and sums in trap_performance, and cleanup runs on rows planted with
 * backdated times.
 */
package rs.zendenix.icmynet.multilog.trap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobKey;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

import rs.zendenix.icmynet.multilog.ServiceController;
import rs.zendenix.icmynet.multilog.TestDatabase;
import rs.zendenix.icmynet.multilog.scheduling.MultilogScheduler;

/**
 * Trap reception, storage, performance and cleanup, and the trap side of the exporter limit,
 * through the trap port and the "snmptrap" jobs.
 */
public class TrapTest {

	private int port;

	@Before
	public void setUp() throws Exception {
		TestDatabase.reset();
		port = TestDatabase.freeUdpPort();
		TestDatabase.setting("SYSLOG_PORT", TestDatabase.freeUdpPort());
		TestDatabase.setting("TRAP_PORT", port);
		TestDatabase.startService();
	}

	@After
	public void tearDown() {
		ServiceController.get().stopBoth();
	}

	private void send(String from, int version, PDU... pdus) throws Exception {
		TestDatabase.sendTraps(from, port, version, pdus);
	}

	/**
	 * Each v2c trap carries three bindings (sysUpTime 4200, the trap OID and one payload value),
	 * and all three are stored as variables, so 100 traps give 300.
	 */
	private static PDU v2c(int requestId) {
		PDU pdu = new PDU();
		pdu.setType(PDU.TRAP);
		pdu.setRequestID(new Integer32(requestId));
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(4200)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.99.0.1")));
		pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.99.1"), new OctetString("disk full")));
		return pdu;
	}

	/**
	 * The timestamp is 300 plus the generic number, so the stored sysup_time tells the two v1
	 * traps apart.
	 */
	private static PDUv1 v1(int generic, int specific) {
		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setEnterprise(new OID("1.3.6.1.4.1.99"));
		pdu.setGenericTrap(generic);
		pdu.setSpecificTrap(specific);
		pdu.setTimestamp(300 + generic);
		pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.1"), new Integer32(3)));
		return pdu;
	}

	private static void trigger(String name) throws Exception {
		MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey(name, "snmptrap"));
	}

	/**
	 * The argument is pasted into the WHERE clause; "true" counts every row.
	 */
	private static long count(String where) throws Exception {
		return TestDatabase.count("SELECT count(*) FROM multilog.trap_message WHERE " + where);
	}

	private static boolean sampled(long received) throws Exception {
		return TestDatabase.await(() -> TestDatabase.count("SELECT sum(received) FROM multilog.trap_performance") == received, 10000);
	}

	@Test
	public void v2cTrapIsStoredWithItsBindingsByTheScheduledWrite() throws Exception {
		send("127.0.0.1", SnmpConstants.version2c, v2c(77));
		Thread.sleep(500);
		trigger("writer_scheduled");
		assertTrue(TestDatabase.await(() -> count("true") == 1, 10000));
		// The message ends with the payload binding written as OID = value.
		assertEquals(1, count("exporter = '127.0.0.1' AND request_id = 77 AND error_status = 0 AND error_index = 0 "
				+ "AND sysup_time = 4200 AND trap_oid = '1.3.6.1.4.1.99.0.1' AND message LIKE '%1.3.6.1.4.1.99.1 = disk full'"));
		assertEquals(3, TestDatabase.count("SELECT count(*) FROM multilog.trap_variable"));
	}

	@Test
	public void v1TrapOidIsEnterpriseAndSpecificOrTheGenericTrapOid() throws Exception {
		send("127.0.0.1", SnmpConstants.version1, v1(6, 7), v1(2, 0));
		Thread.sleep(500);
		trigger("writer_scheduled");
		assertTrue(TestDatabase.await(() -> count("true") == 2, 10000));
		// Generic 6 takes the enterprise OID, then 0, then specific number 7; generic 2 takes the
		// standard generic trap OID ending in 2 plus 1; v1 traps have no request ID.
		assertEquals(1, count("trap_oid = '1.3.6.1.4.1.99.0.7' AND sysup_time = 306 AND request_id IS NULL"));
		assertEquals(1, count("trap_oid = '1.3.6.1.6.3.1.1.5.3' AND sysup_time = 302"));
	}

	@Test
	public void aHundredTrapsAreWrittenByTheBatchWriteAndSampled() throws Exception {
		// With the scheduled writer paused, the hundred traps can only be written by the batch
		// write, so reaching 100 rows shows it ran.
		MultilogScheduler.get().scheduler().pauseJob(JobKey.jobKey("writer_scheduled", "snmptrap"));
		PDU[] pdus = new PDU[100];
		for (int i = 0; i < pdus.length; i++) {
			pdus[i] = v2c(i + 1);
		}
		send("127.0.0.1", SnmpConstants.version2c, pdus);
		assertTrue(TestDatabase.await(() -> count("true") == 100, 10000));
		assertEquals(300, TestDatabase.count("SELECT count(*) FROM multilog.trap_variable"));
		trigger("sampler");
		assertTrue(sampled(100));
	}

	@Test
	public void trapsFromAnExporterOverTheLicenceAreObfuscated() throws Exception {
		TestDatabase.limitExporters(1);
		send("127.0.0.1", SnmpConstants.version2c, v2c(1));
		Thread.sleep(500);
		send("127.0.0.2", SnmpConstants.version2c, v2c(2));
		Thread.sleep(500);
		trigger("writer_scheduled");
		assertTrue(TestDatabase.await(() -> count("true") == 2, 10000));
		assertEquals(1, count("exporter = '127.0.0.2' AND message LIKE '%exceeded the number of exporters%'"));
		// Three variables mean only the first trap's bindings were kept; the second still counts
		// as received and once in the over-limit sum.
		assertEquals(3, TestDatabase.count("SELECT count(*) FROM multilog.trap_variable"));
		trigger("sampler");
		assertTrue(sampled(2));
		assertEquals(1, TestDatabase.count("SELECT sum(obfuscated) FROM multilog.trap_performance"));
	}

	/**
	 * Inserts one trap backdated by daysOld days from the current second, and one variable linked
	 * to it through the id that RETURNING passes from the first insert.
	 */
	private static void plant(int daysOld) throws Exception {
		TestDatabase.update("WITH m AS (INSERT INTO multilog.trap_message(time, exporter) VALUES (date_trunc('second', localtimestamp) - ? * interval '1 day', "
				+ "'10.0.0.1') RETURNING id) INSERT INTO multilog.trap_variable(oid, owner_id) SELECT '1.3', id FROM m", daysOld);
	}

	private static void clean(long left) throws Exception {
		trigger("cleaner");
		// the cleaner vacuums after its delete
		assertTrue(TestDatabase.await(() -> count("true") == left
				&& MultilogScheduler.get().scheduler().getCurrentlyExecutingJobs().isEmpty(), 10000));
	}

	@Test
	public void cleanupDeletesTrapsOlderThanTheDaysToKeepAndTheOldestOverTheSize() throws Exception {
		plant(40);
		plant(20);
		plant(10);
		// Thirty days removes only the 40-day row, along with its variable; 100 GB is far above
		// the tables' size, so the size rule removes nothing.
		TestDatabase.setting("TRAP_DAYS_TO_KEEP", 30);
		TestDatabase.setting("TRAP_DATABASE_SIZE", 100);
		clean(2);
		assertEquals(0, count("time < localtimestamp - interval '30 days'"));
		assertEquals(2, TestDatabase.count("SELECT count(*) FROM multilog.trap_variable"));

		// just over the size, less than half a row to delete: the oldest row still goes
		long size = TestDatabase.count("SELECT pg_total_relation_size('multilog.trap_message') + pg_total_relation_size('multilog.trap_variable')");
		// The limit is 95% of both tables' current size, converted from bytes to gigabytes; the
		// 20-day row is now the oldest.
		TestDatabase.setting("TRAP_DATABASE_SIZE", size * 0.95 / (1024 * 1024 * 1024));
		clean(1);
		assertEquals(0, count("time < localtimestamp - interval '15 days'"));

		// far over the size: its cutoff, later than the days one, wins
		TestDatabase.setting("TRAP_DATABASE_SIZE", 0.0000001);
		clean(0);
	}
}
