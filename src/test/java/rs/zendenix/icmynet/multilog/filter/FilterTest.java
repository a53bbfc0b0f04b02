/*
 * Starts a fresh service per test with one DROP rule for syslog or traps, sends matching and
 * non-matching input, and checks the stored rows and the sampler's filtered count. The last three
 * tests call Criterion and FilterActionSet directly, evaluating field names through the
 * MultilogValueProvider singleton.
 */
package rs.zendenix.icmynet.multilog.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.quartz.JobKey;
import org.snmp4j.mp.SnmpConstants;

import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.model.filter.Criterion;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;
import rs.zendenix.icmynet.model.multilog.ObservationType;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;
import rs.zendenix.icmynet.multilog.ServiceController;
import rs.zendenix.icmynet.multilog.TestDatabase;
import rs.zendenix.icmynet.multilog.scheduling.MultilogScheduler;

/**
 * Syslog and trap filtering and the criterion rules.
 */
public class FilterTest {

	private int syslogPort;
	private int trapPort;

	/**
	 * The rule is inserted after startService and then announced with notifyOnConfigurationChange,
	 * so the running service reloads it; position 1 puts it first.
	 */
	private void start(String service, String criterion, ObservationType type) throws Exception {
		TestDatabase.reset();
		syslogPort = TestDatabase.freeUdpPort();
		trapPort = TestDatabase.freeUdpPort();
		TestDatabase.setting("SYSLOG_PORT", syslogPort);
		TestDatabase.setting("TRAP_PORT", trapPort);
		TestDatabase.startService();
		TestDatabase.update("INSERT INTO filter_rule(service, position, criterion, action) VALUES (?, 1, ?, 'DROP')",
				service, criterion);
		ServiceController.get().notifyOnConfigurationChange(type);
	}

	@After
	public void tearDown() {
		ServiceController.get().stopBoth();
	}

	private static void trigger(String name, String group) throws Exception {
		MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey(name, group));
	}

	@Test
	public void syslogRuleDropsDebugMessagesAndTheSamplerCountsThem() throws Exception {
		// PRI 15 is severity 7 and matches the rule; PRI 11 is severity 3 and is stored.
		start("SYSLOG", "(= SEVERITY \"7\")", ObservationType.SYSLOG_FILTER);
		TestDatabase.sendSyslog("127.0.0.1", syslogPort, "<15>debug noise", "<11>disk error");
		// The pause lets both datagrams arrive before the writer job runs.
		Thread.sleep(1000);
		trigger("writer_scheduled", "syslog");
		assertTrue(TestDatabase.await(() -> TestDatabase.count(
				"SELECT count(*) FROM multilog.syslog_message WHERE severity = 3 AND message = 'disk error'") == 1, 10000));
		// One row in total means the severity 7 message never reached the table.
		assertEquals(1, TestDatabase.count("SELECT count(*) FROM multilog.syslog_message"));
		trigger("sampler", "syslog");
		assertTrue(TestDatabase.await(() -> TestDatabase.count(
				"SELECT sum(filtered) FROM multilog.syslog_performance") == 1, 10000));
	}

	@Test
	public void trapRuleDropsOneTrapOidAndTheSamplerCountsIt() throws Exception {
		// Of the two traps, only the one whose OID equals the rule's is dropped.
		start("TRAP", "(= TRAP_OID \"1.3.6.1.4.1.99.2\")", ObservationType.TRAP_FILTER);
		TestDatabase.sendTraps("127.0.0.1", trapPort, SnmpConstants.version2c, TestDatabase.trap("1.3.6.1.4.1.99.2"),
				TestDatabase.trap("1.3.6.1.4.1.99.1"));
		Thread.sleep(1000);
		trigger("writer_scheduled", "snmptrap");
		assertTrue(TestDatabase.await(() -> TestDatabase.count(
				"SELECT count(*) FROM multilog.trap_message WHERE trap_oid = '1.3.6.1.4.1.99.1'") == 1, 10000));
		trigger("sampler", "snmptrap");
		assertTrue(TestDatabase.await(() -> TestDatabase.count(
				"SELECT sum(filtered) FROM multilog.trap_performance") == 1, 10000));
		assertEquals(1, TestDatabase.count("SELECT count(*) FROM multilog.trap_message"));
	}

	private static boolean eval(String criterion, Object resource) {
		return Criterion.parse(criterion).eval(resource, MultilogValueProvider.getInstance());
	}

	@Test
	public void criteriaCompareNumbersTextAndAddressesAndCombine() {
		SyslogMessage message = new SyslogMessage();
		message.setSeverity(3);
		message.setFacility(10);
		message.setExporterAddress(IPAddressFactory.createAddress("10.0.0.5"));
		message.setMessage("link down");
		// FACILITY compares as a number, so "10.0" equals 10. MESSAGE compares as text: "link
		// down" is above "link ab" because 'd' follows 'a' at the sixth character, and below
		// "linz" because 'k' precedes 'z'. CONTAINS on SRC_IP tests the address text.
		for (String yes : new String[] { "(= FACILITY \"10.0\")", "(!= FACILITY \"9\")", "(> FACILITY \"9\")",
				"(>= FACILITY \"10\")", "(< FACILITY \"11\")", "(<= FACILITY \"10\")", "(> MESSAGE \"link ab\")",
				"(< MESSAGE \"linz\")", "(= SRC_IP \"10.0.0.5\")", "(!= SRC_IP \"10.0.0.50\")", "(CONTAINS MESSAGE \"k d\")",
				"(CONTAINS SRC_IP \"0.0.5\")", "(AND (= SEVERITY \"3\") (CONTAINS MESSAGE \"down\"))",
				"(OR (= SEVERITY \"7\") (= SRC_IP \"10.0.0.5\"))" }) {
			assertTrue(yes, eval(yes, message));
		}
		// A field the syslog message lacks, such as TRAP_OID, makes even != and CONTAINS with an
		// empty string false.
		for (String no : new String[] { "(< FACILITY \"9\")", "(= FACILITY \"9\")", "(>= MESSAGE \"m\")",
				"(= SRC_IP \"10.0.0.50\")", "(CONTAINS MESSAGE \"up\")", "(AND (= SEVERITY \"3\") (CONTAINS MESSAGE \"up\"))",
				"(OR (= SEVERITY \"7\") (= SRC_IP \"10.0.0.6\"))", "(!= TRAP_OID \"1\")", "(CONTAINS TRAP_OID \"\")" }) {
			assertFalse(no, eval(no, message));
		}
	}

	@Test
	public void prefixNotationReadsBackAndBadTextIsRefused() {
		// Inside a quoted value, a backslash escapes a quote or a backslash, and the Java literal
		// doubles each one; toPrefixNotation must give back the exact text, escapes included.
		String text = "(AND (= SEVERITY \"3\") (OR (CONTAINS MESSAGE \"say \\\"hi\\\" \\\\ bye\") (!= SRC_IP \"10.0.0.1\")))";
		assertEquals(text, Criterion.parse(text).toPrefixNotation());
		SyslogMessage message = new SyslogMessage();
		message.setSeverity(3);
		// The message holds the unescaped value, so the CONTAINS branch matches it.
		message.setMessage("they say \"hi\" \\ bye");
		assertTrue(eval(text, message));
		// Each text breaks one rule: empty, unquoted value, missing or extra bracket, unknown
		// operator, unterminated string, third operand, non-criterion operand; any that parses
		// fails with its own text.
		for (String bad : new String[] { "", "(= SEVERITY 3)", "(= SEVERITY \"3\"", "(LIKE MESSAGE \"x\")",
				"(= MESSAGE \"x)", "(= MESSAGE \"x\" \"y\")", "(= MESSAGE \"x\"))", "(AND (= SEVERITY \"3\") junk)" }) {
			try {
				Criterion.parse(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
	}

	@Test
	public void firstMatchingRuleWinsElseTheDefault() {
		// Severity 3 matches no rule and gets the default ACCEPT, 6 matches only the second rule,
		// and 7 matches both but gets DROP because the first match decides.
		FilterActionSet rules = new FilterActionSet("ACCEPT");
		rules.add(Criterion.parse("(= SEVERITY \"7\")"), "DROP");
		rules.add(Criterion.parse("(>= SEVERITY \"5\")"), "KEEP");
		SyslogMessage message = new SyslogMessage();
		String[] outcomes = { "ACCEPT", "KEEP", "DROP" };
		int[] severities = { 3, 6, 7 };
		for (int i = 0; i < 3; i++) {
			message.setSeverity(severities[i]);
			assertEquals(outcomes[i], rules.getOutcome(message, MultilogValueProvider.getInstance()));
		}
	}
}
