/*
 * Runs one multilog service for the whole class with its remote Elasticsearch address set to an
 * ElasticsearchStub. It then checks index templates, the daily syslog and severity counter
 * indices, the writer queue bound, sampling and the cleaner. The service, the stub and their data
 * are shared by every test. So tests pick out their own documents by text or exporter address, and
 * use sums or lower bounds where another test or a scheduled run may have added to them.
 */
package rs.zendenix.icmynet.multilog.elastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rs.zendenix.icmynet.elastic.ElasticEntropyIndicesConstants.SEVERITY_EXPORTER_COUNTER;
import static rs.zendenix.icmynet.elastic.ElasticEntropyIndicesConstants.SYSLOG_MESSAGE;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;

import elasticsearch.ElasticsearchStub;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;
import rs.zendenix.icmynet.multilog.ServiceController;
import rs.zendenix.icmynet.multilog.TestDatabase;
import rs.zendenix.icmynet.multilog.scheduling.MultilogScheduler;
import rs.zendenix.icmynet.multilog.syslog.SyslogMessageQueue;

/**
 * Syslog storage, sampling and cleanup in Elasticsearch mode, against the stand-in server.
 */
public class ElasticModeTest {

	/**
	 * Daily index names are one of these prefixes followed by the day in the eight-digit form that
	 * day() gives.
	 */
	private static final String SYS = "syslog_message_", SEV = "severity_exporter_counter_";
	/**
	 * Exactly 1008 characters of JSON (6 before the thousand x, 2 after), planted into old indices
	 * so the cleaner's size arithmetic works in whole documents.
	 */
	private static final String DOC = "{\"m\":\"" + "x".repeat(1000) + "\"}";
	private static ElasticsearchStub es;
	private static int port;

	@BeforeClass
	public static void setUp() throws Exception {
		// The stub's port is read back with getPort for REMOTE_PORT, and every setting is written
		// before startService so the service starts with it.
		es = ElasticsearchStub.start(0);
		TestDatabase.reset();
		port = TestDatabase.freeUdpPort();
		TestDatabase.setting("SYSLOG_PORT", port);
		TestDatabase.setting("TRAP_PORT", TestDatabase.freeUdpPort());
		TestDatabase.setting("REMOTE_IP", "127.0.0.1");
		TestDatabase.setting("REMOTE_PORT", es.getPort());
		TestDatabase.startService();
	}

	@AfterClass
	public static void tearDown() {
		ServiceController.get().stopBoth();
		es.stop();
	}

	private static void send(String from, String text) throws Exception {
		TestDatabase.sendSyslog(from, port, text);
	}

	private static String day(int daysAgo) {
		return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	/**
	 * Only today's index is searched, and a document is kept when it contains every part as a
	 * plain substring of its JSON; with no parts, every document is kept.
	 */
	private static List<String> docs(String prefix, String... parts) {
		return es.documents(prefix + day(0)).stream().filter(d -> List.of(parts).stream().allMatch(d::contains))
				.collect(Collectors.toList());
	}

	/**
	 * triggerJob starts the job now, outside its schedule, but on a scheduler thread, so callers
	 * await the result.
	 */
	private static void trigger(String job) throws Exception {
		MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey(job, "syslog"));
	}

	@Test
	public void templatesArePutAndMessagesGoToTheDailyIndex() throws Exception {
		assertTrue(TestDatabase.await(() -> es.hasTemplate(SYSLOG_MESSAGE.getTemplateName())
				&& es.hasTemplate(SEVERITY_EXPORTER_COUNTER.getTemplateName()), 10000));
		// five messages spread over the four writers: some batches are full, the rest go on the timer
		for (int i = 0; i < 5; i++) {
			send("127.0.0.1", "<131>disk failed " + i);
		}
		// PRI 131 is facility 16 times 8 plus severity 3, which the next assertion expects.
		assertTrue(TestDatabase.await(() -> docs(SYS, "\"message\":\"disk failed ").size() == 5, 10000));
		assertEquals(5, docs(SYS, "\"message\":\"disk failed ", "\"severity\":3", "\"facility\":16",
				"\"exporter\":\"127.0.0.1\"").size());
	}

	@Test
	public void aRestartedServiceStillWritesToTheDailyIndexAndKeepsTheTemplatesOfItsVersion() throws Exception {
		assertTrue(TestDatabase.await(() -> es.hasTemplate(SYSLOG_MESSAGE.getTemplateName())
				&& es.hasTemplate(SEVERITY_EXPORTER_COUNTER.getTemplateName()), 10000));
		// This pause and the later one let any template put in flight land, so equal counts show
		// the restart itself put no templates.
		Thread.sleep(1000);
		int puts = es.templatePuts();
		ServiceController.get().stopBoth();
		TestDatabase.awaitStopped();
		TestDatabase.startService();
		send("127.0.0.1", "<131>after restart");
		assertTrue(TestDatabase.await(() -> docs(SYS, "after restart").size() == 1, 10000));
		Thread.sleep(1000);
		assertEquals(puts, es.templatePuts());
	}

	@Test
	public void theWritersQueueIsFilledUpToARaisedCapacityAndDropsTheRest() {
		SyslogMessageQueue queue = new SyslogMessageQueue();
		// Raising the capacity by one makes the checked bound a changed value; storing five more
		// than it must leave exactly capacity elements.
		queue.setCapacity(queue.getCapacity() + 1);
		for (int i = 0; i < queue.getCapacity() + 5; i++) {
			queue.storeMessage(new SyslogMessage());
		}
		assertEquals(queue.getCapacity(), queue.getNumberOfElements());
	}

	@Test
	public void samplerWritesSeverityCountsAndPerformance() throws Exception {
		send("127.0.0.5", "<11>sampled");
		send("127.0.0.5", "<11>sampled");
		assertTrue(TestDatabase.await(() -> docs(SYS, "\"exporter\":\"127.0.0.5\"").size() == 2, 10000));
		trigger("sampler");
		// sums, since the five-minute sampler may also run meanwhile
		assertTrue(TestDatabase.await(() -> docs(SEV, "\"exporter\":\"127.0.0.5\"", "\"severity\":3").stream()
				.mapToLong(d -> Long.parseLong(d.replaceAll(".*\"count\":(\\d+).*", "$1"))).sum() == 2, 10000));
		// Performance rows go to the PostgreSQL table even in this mode; the check is at least two
		// because other tests may already have been counted.
		assertTrue(TestDatabase.await(() -> TestDatabase.count("SELECT sum(taken) FROM multilog.syslog_performance") >= 2, 10000));
	}

	/**
	 * Waits for the condition and for no job to be executing, so the cleaner has finished before
	 * the next setting or assertion.
	 */
	private static void clean(Callable<Boolean> done) throws Exception {
		trigger("cleaner");
		assertTrue(TestDatabase.await(() -> done.call()
				&& MultilogScheduler.get().scheduler().getCurrentlyExecutingJobs().isEmpty(), 10000));
	}

	@Test
	public void cleanerDeletesDaysPastTheLimitThenOldestDaysOverTheSize() throws Exception {
		// With 30 days to keep, both 40-day-old indices go and the 10-day-old one stays.
		TestDatabase.setting("SYSLOG_DAYS_TO_KEEP", 30);
		es.index(SYS + day(40), DOC);
		es.index(SEV + day(40), DOC);
		es.index(SYS + day(10), DOC);
		clean(() -> !es.indices().contains(SYS + day(40)) && !es.indices().contains(SEV + day(40)));
		assertTrue(es.indices().contains(SYS + day(10)));

		es.index(SEV + day(20), DOC);
		es.index(SYS + day(15), DOC);
		long total = es.indices().stream().filter(i -> i.startsWith(SYS) || i.startsWith(SEV))
				.flatMap(i -> es.documents(i).stream()).mapToLong(String::length).sum();
		// one and a half days over the limit: the two oldest days go
		TestDatabase.setting("SYSLOG_DATABASE_SIZE", (total - DOC.length() * 1.5) / (1024 * 1024 * 1024));
		clean(() -> !es.indices().contains(SEV + day(20)) && !es.indices().contains(SYS + day(15)));
		assertTrue(es.indices().contains(SYS + day(10)));
	}
}
