package rs.zendenix.icmynet.multilog.syslog;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.manager.filter.FilterActionManagerImpl;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;
import rs.zendenix.icmynet.model.multilog.ConfigurationPropertyDefaults;
import rs.zendenix.icmynet.model.multilog.ObservationType;
import rs.zendenix.icmynet.model.multilog.SeverityExporterSample;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;
import rs.zendenix.icmynet.multilog.ServiceController;
import rs.zendenix.icmynet.multilog.configuration.MultilogConfigurationObserver;
import rs.zendenix.icmynet.multilog.configuration.MultilogConfigurationUpdateException;
import rs.zendenix.icmynet.multilog.filter.MultilogValueProvider;
import rs.zendenix.icmynet.multilog.scheduling.MultilogScheduler;

/**
 * Listens to every job in the "syslog" group and observes filter and cleanup configuration
 * changes.
 */
public class SyslogProcessor implements JobListener, MultilogConfigurationObserver {
	private final static Logger logger = LogManager.getLogger(SyslogProcessor.class);
	private static final String LICENSE_MSG = "NetVizura license info: You have exceeded the number of exporters covered by your license. Please, upgrade you NetVizura license.";
	/**
	 * Group 1 holds the PRI digits and group 2 the rest, which must be at least one character;
	 * "<34>Oct 1 up" gives "34" and "Oct 1 up".
	 */
	private static final Pattern PATTERN = Pattern.compile("^<(\\d+)>(.+)");
	/**
	 * Reaching exactly this many buffered messages fires the batch write job; buffers get 1000
	 * extra capacity for messages that arrive before the job swaps the list.
	 */
	private static final int BATCH_LIMIT = 2000;
	private static final String ACCEPT = "ACCEPT";
	/**
	 * Sample boundaries in milliseconds, matching the sampler's cron period.
	 */
	private static final long FIVE_MINUTES = 5 * 60 * 1000;
	private static final long ONE_MINUTE = 60 * 1000;
	// job detail keys start
	private static final String JOB_GROUP = "syslog";
	/**
	 * Appended to a job name to form its trigger name.
	 */
	private static final String TRIGG = "_trigg";
	private static final String SCHEDULED_WRITE = "writer_scheduled";
	private static final String BATCH_WRITE = "writer_batch";
	private static final String SAMPLE = "sampler";
	private static final String CLEAN = "cleaner";
	// job detail keys end

	private static final ObservationType[] observingTypes = new ObservationType[] { ObservationType.SYSLOG_FILTER,
			ObservationType.SYSLOG_CLEANUP };
	/**
	 * Created lazily by getInstance.
	 */
	private static SyslogProcessor instance;

	// guards sampling and storing of messages
	private Lock storingLock;
	/**
	 * Messages rejected by the filters since the last sample run; the sampler reads it and resets
	 * it to zero.
	 */
	private AtomicLong filtered;

	/**
	 * Null means every message is accepted.
	 */
	private FilterActionSet filters;
	/**
	 * Number of messages (configured value times 1000) after which addMessageCount fires the
	 * cleanup job.
	 */
	private int triggerCleanup;
	private HashMap<String, SeverityExporterSample> samples = new HashMap<String, SeverityExporterSample>();
	/**
	 * Static, so it is shared across the class rather than tied to the current samples map.
	 */
	private static final Object samplesMonitorObject = new Object();
	/**
	 * Used only when the connection is not elastic; writer jobs swap it out for a new list.
	 */
	private List<SyslogMessage> receiveBuffer = new ArrayList<SyslogMessage>(BATCH_LIMIT + 1000);
	/**
	 * Running total from addMessageCount; it goes back to zero when cleanup is triggered.
	 */
	private int messageCount;
	// one SyslogElasticWriter per configured writer
	private SyslogElasticWriter[] syslogElasticWriter;
	/**
	 * Shared by all elastic writers; destroyState sets it to null and registerClient makes a new
	 * one.
	 */
	private SyslogMessageQueue messageQueue = new SyslogMessageQueue();

	// state
	private HashSet<IPAddress> known;
	/**
	 * Messages whose text was replaced since the last sample run.
	 */
	private long obfuscated;
	private int allowed;

	/**
	 * Lifecycle runs on the count: the first add sets everything up and the last removal tears it
	 * down.
	 */
	private Set<SyslogProcessorClient> clients;

	/**
	 * Synchronized so concurrent first calls build only one instance.
	 */
	public static synchronized SyslogProcessor getInstance() {
		if (instance == null) {
			instance = new SyslogProcessor();
		}
		return instance;
	}

	// only allow one instance of this object
	private SyslogProcessor() {
		// one SyslogElasticWriter per configured writer
		this.syslogElasticWriter = new SyslogElasticWriter[MultilogElasticConnectionProvider.getNumWriters()];
		// Writer threads start at construction, before any client registers.
		startElasticWriters();
		known = new HashSet<IPAddress>();
		this.clients = new HashSet<SyslogProcessorClient>(4);
	}

	/**
	 * Every writer takes from the same queue.
	 */
	private void startElasticWriters() {
		for (int i = 0; i < MultilogElasticConnectionProvider.getNumWriters(); i++) {
			this.syslogElasticWriter[i] = new SyslogElasticWriter(this.messageQueue, this);
			this.syslogElasticWriter[i].startWriter();
		}
	}

	/**
	 * Needs a prior registerClient, because storingLock and filtered are made by initState. A null
	 * message fails the filter, so packets that could not be parsed are counted as filtered.
	 */
	public void processSyslogMessage(SyslogMessage message) {
		if (filter(message)) {
			try {
				storingLock.lock();
				sample(message);
				store(message);
			} catch (SchedulerException ex) {
				// The message is already in the buffer when triggering the batch job fails, so the
				// 15-second scheduled write still picks it up.
				SyslogDispatcher.logger.error("Cannot schedule syslog message writer job, ", ex);
			} finally {
				storingLock.unlock();
			}
		} else {
			filtered.incrementAndGet();
		}
	}

	private boolean filter(SyslogMessage message) {
		if (message == null) {
			return false;
		}
		String outcome = ACCEPT;
		if (filters != null) {
			// The outcome is compared to ACCEPT, so any other outcome string rejects the message.
			outcome = filters.getOutcome(message, MultilogValueProvider.getInstance());
		}
		return ACCEPT.equals(outcome);
	}

	private void sample(SyslogMessage message) {
		synchronized (samplesMonitorObject) {
			// Counts are merged by severity and exporter; the sampler job later persists and
			// clears them.
			String key = message.getSeverity().toString() + message.getExporterAddress().toString();
			if (samples.containsKey(key)) {
				samples.get(key).incCount();
			} else {
				SeverityExporterSample sample = new SeverityExporterSample();
				sample.setExporterAddress(message.getExporterAddress());
				sample.setSeverity(message.getSeverity());
				sample.setCount(1L);
				samples.put(key, sample);
			}
		}
	}

	/**
	 * Comparing with == fires the batch job once per buffer. Messages added before the job swaps
	 * the list go into the same list and are written with it.
	 */
	private void store(SyslogMessage message) throws SchedulerException {
		if (MultilogElasticConnectionProvider.getInstance().isElastic_base() == false) {
			receiveBuffer.add(message);
			// trigger only when the limit is reached, don't bother if it is
			// being processed
			if (receiveBuffer.size() == BATCH_LIMIT) {
				MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey(BATCH_WRITE, JOB_GROUP));
			}
		} else {
			// store messages in queue for elastic writer to grab
			this.messageQueue.storeMessage(message);
		}
	}

	private void obfuscateIfNeeded(SyslogMessage message) {
		if (message == null) {
			return;
		}
		IPAddress address = message.getExporterAddress();
		// Under the sampler's monitor, which reads and resets the count and changes the limit.
		synchronized (samplesMonitorObject) {
			if (allowed >= 0 && !known.contains(address)) {
				if (known.size() < allowed) {
					known.add(address);
				} else {
					message.setMessage(LICENSE_MSG);
					obfuscated++;
				}
			}
		}
	}

	/**
	 * Returns null when the packet does not match the pattern or parsing throws; an exception is
	 * logged with the sender's address.
	 */
	public SyslogMessage processPacket(DatagramPacket packet) {
		try {
			SyslogMessage message = createSyslogMessageFromPacket(packet);
			obfuscateIfNeeded(message);
			return message;
		} catch (Exception e) {
			InetAddress address = packet != null ? packet.getAddress() : null;
			logger.error("Error during Syslog message processing from address " + address + ". Error: ", e);
		}
		return null;
	}

	public SyslogMessage createSyslogMessageFromPacket(DatagramPacket packet) {
		// The exporter is the packet's source address, and the time is when the packet is
		// received, not a timestamp in the text.
		IPAddress address = IPAddressFactory.createAddress(packet.getAddress().getAddress());
		SyslogMessage message = new SyslogMessage();
		message.setExporterAddress(address);
		message.setTime(new Date());
		// Only the first getLength bytes belong to this datagram; the bytes are decoded with the
		// platform default charset.
		String msg = new String(Arrays.copyOf(packet.getData(), packet.getLength()));
		Matcher matcher = PATTERN.matcher(msg);
		// PRI digits that overflow int do not conform either, so the packet is dropped.
		if (matcher.find()) {
			try {
				// For example, PRI 34 gives severity 34 & 7 = 2 and facility 34 >> 3 = 4.
				int priority = Integer.parseInt(matcher.group(1));
				// lower 3 bits hold severity
				message.setSeverity(priority & 7);
				// shift out severity and remaining holds the facility
				message.setFacility(priority >> 3);
				setRealMessage(message, matcher);
				return message;
			} catch (NumberFormatException e) {
			}
		}
		logger.warn("Syslog message from address " + address + " does not conform to matching pattern: " + PATTERN
				+ ". Received message: \"" + msg + "\"");
		return null;
	}

	private void setRealMessage(SyslogMessage message, Matcher matcher) {
		String matchedMessage = matcher.group(2);
		// The pattern requires at least one character in group 2, so charAt on the last index
		// cannot go out of range.
		char lastChar = matchedMessage.charAt(matchedMessage.length() - 1);
		// Drops a single trailing NUL byte that some senders append.
		if (lastChar == '\0') {
			matchedMessage = matchedMessage.substring(0, matchedMessage.length() - 1);
		}
		message.setMessage(matchedMessage);
	}

	// called during initialization and on certain change events
	private void loadSyslogFilters() {
		// Cleared first, so a failed load leaves every message accepted.
		filters = null;
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		try {
			FilterActionManagerImpl manager = new FilterActionManagerImpl(em);
			filters = manager.findByServiceName("SYSLOG", ACCEPT);
		} catch (Exception e) {
			logger.error("Error while loading Syslog filters from database, no filtering will be done", e);
		} finally {
			em.close();
		}
	}

	// called during initialization and on certain change events
	private void loadServiceParameters() {
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		// The default is set first so it stays if the lookup throws; either way the value is
		// scaled, so 50 becomes 50000 messages.
		this.triggerCleanup = (Integer) ConfigurationPropertyDefaults.SYSLOG_CLEANUP_INTERVAL.getValue() * 1000;
		try {
			SystemPropertiesManager mngr = new SystemPropertiesManagerImpl();
			mngr.setEm(em);
			triggerCleanup = mngr.getIntegerProperty("eventlog",
					ConfigurationPropertyDefaults.SYSLOG_CLEANUP_INTERVAL.name());
			triggerCleanup *= 1000;
		} catch (Exception e) {
			logger.error("Error while loading SYSLOG service parameters, defaults will be used", e);
		} finally {
			em.close();
		}
	}

	// called when service initializes with at least one client
	private void restoreSamplingState() {
		// Reloads counts stored at the next sample boundary, the same time saveSamplingState uses.
		// If the service restarts within the same interval, those counts are merged back and
		// deleted, so the next sample run writes them once.
		synchronized (samplesMonitorObject) {
			this.samples = new HashMap<String, SeverityExporterSample>();
			EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
			try {
				long interval = FIVE_MINUTES;
				if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
					interval = ONE_MINUTE;
				}
				// Rounds up to the next boundary: with a 300000 ms interval and now 1000100000,
				// 1000100000 / 300000 = 3333, plus 1 is 3334, giving 1000200000.
				Date nextSampleTime = new Date(interval * ((System.currentTimeMillis() / interval) + 1));
				List<SeverityExporterSample> recent = em
						.createQuery("SELECT s FROM SeverityExporterSample s WHERE s.time = :time",
								SeverityExporterSample.class)
						.setParameter("time", nextSampleTime).getResultList();
				// All deletes go in one transaction, which is rolled back if any step fails.
				em.getTransaction().begin();
				if (recent != null && !recent.isEmpty()) {
					for (SeverityExporterSample sample : recent) {
						String key = sample.getSeverity().toString() + sample.getExporterAddress().toString();
						samples.put(key, sample);
						em.remove(sample);
					}
				}
				em.getTransaction().commit();
			} catch (Exception e) {
				if (em.getTransaction().isActive()) {
					em.getTransaction().rollback();
				}
				logger.error("Error while restoring sample state", e);
			} finally {
				em.close();
			}
		}
	}

	// called when service terminates with no clients
	private void saveSamplingState() {
		synchronized (samplesMonitorObject) {
			// The sampler is called directly rather than through Quartz. Performance is not
			// written, only the current counts, stamped at the next boundary so
			// restoreSamplingState can find them.
			SyslogSampler sampler = new SyslogSampler();
			sampler.setSamplesToPersist(new ArrayList<SeverityExporterSample>(samples.values()));
			samples.clear();
			// last flush
			long interval = FIVE_MINUTES;
			if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
				interval = ONE_MINUTE;
			}
			long nextSampleTime = interval * ((System.currentTimeMillis() / interval) + 1);
			sampler.storeSamples(nextSampleTime, false);
		}
	}

	@SuppressWarnings("WeakerAccess")
	public int getCleanupTrigger() {
		return this.triggerCleanup;
	}

	@SuppressWarnings("unused")
	public void setCleanupTrigger(int trigger) {
		this.triggerCleanup = trigger;
	}

	@SuppressWarnings("WeakerAccess")
	public int getAllowedExporters() {
		return this.allowed;
	}

	@SuppressWarnings("WeakerAccess")
	public void setAllowedExporters(int allowed) {
		// The known set is rebuilt only when the limit changes, so exporters are admitted afresh
		// under the new limit.
		if (this.allowed != allowed) {
			this.allowed = allowed;
			known.clear();
		}
	}

	@Override
	public void configurationUpdate(ObservationType type) throws MultilogConfigurationUpdateException {
		// Other observation types are ignored.
		if (type == ObservationType.SYSLOG_FILTER) {
			loadSyslogFilters();
		} else if (type == ObservationType.SYSLOG_CLEANUP) {
			loadServiceParameters();
		}
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	// job listener methods
	@Override
	public void jobToBeExecuted(JobExecutionContext context) {
		// Runs before every job in the "syslog" group, because setUpScheduling adds this listener
		// with a group matcher.
		String jobName = context.getJobDetail().getKey().getName();
		switch (jobName) {
			case SAMPLE:
				try {
					synchronized (samplesMonitorObject) {
						// check if anything changed in the license
						ServiceController.get().refreshLicenseLimits();
						SyslogSampler sampler = (SyslogSampler) context.getJobInstance();
						sampler.setSamplesToPersist(new ArrayList<SeverityExporterSample>(samples.values()));
						long taken = 0;
						long dropped = 0;
						for (SyslogProcessorClient client : clients) {
							SyslogProcessorClient.PerformanceData perf = client.getPerformance();
							taken += perf.getTaken();
							dropped += perf.getDropped();
						}
						sampler.setPerformance(taken, dropped, obfuscated, filtered.getAndSet(0));
						obfuscated = 0;
						samples.clear();
					}
				} catch (Exception e) {
					logger.error("Error preparing job for execution ", e);
					e.printStackTrace();
					// Rethrown after logging, so Quartz still sees the failure.
					throw e;
				}
				break;
			case SCHEDULED_WRITE:
			case BATCH_WRITE:
				// The writer gets the current buffer and a new one replaces it, so messages
				// arriving during the write go to the new list.
				List<SyslogMessage> storeBuffer;
				try {
					storingLock.lock();
					storeBuffer = receiveBuffer;
					receiveBuffer = new ArrayList<SyslogMessage>(BATCH_LIMIT + 1000);
				} finally {
					storingLock.unlock();
				}
				((SyslogWriter) context.getJobInstance()).setMessagesToPersist(storeBuffer);
				new SyslogAlarmTrigger(storeBuffer).checkForTriggeredAlarms();
				break;
			default:
		}
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {
		// not relevant
	}

	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		// Only logs; cleanup is decided in addMessageCount.
		logger.debug("Checking syslog messages on messageCount=" + messageCount);
	}

	/**
	 * The writer jobs exist only without an elastic connection. The batch writer and cleaner are
	 * stored durably because Quartz keeps a job added without a trigger only if it is durable;
	 * store and addMessageCount fire them by key.
	 */
	private void setUpScheduling() throws SchedulerException {
		// scheduled write every 15 seconds (only for non-elastic connection)
		if (MultilogElasticConnectionProvider.getInstance().isElastic_base() == false) {
			// set up scheduled write as non-durable
			JobDetail scheduledWrite = JobBuilder.newJob(SyslogWriter.class)
					.withIdentity(SCHEDULED_WRITE, JOB_GROUP).build();
			// set up timing for scheduled write job
			SimpleTrigger scheduledWriteTrigger = TriggerBuilder.newTrigger()
					.withIdentity(SCHEDULED_WRITE + TRIGG, JOB_GROUP)
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(15).repeatForever())
					.forJob(SCHEDULED_WRITE, JOB_GROUP).build();
			// add the jobs to the scheduler
			MultilogScheduler.get().scheduler().scheduleJob(scheduledWrite, scheduledWriteTrigger);
			// set up the batch_write job detail to avoid not being defined when it must
			// be fired
			JobDetail batchWrite = JobBuilder.newJob(SyslogWriter.class).withIdentity(BATCH_WRITE, JOB_GROUP)
					.storeDurably().build();
			MultilogScheduler.get().scheduler().addJob(batchWrite, false);
		}
		// set up scheduled sampler
		JobDetail scheduledSample = JobBuilder.newJob(SyslogSampler.class).withIdentity(SAMPLE, JOB_GROUP).build();
		// sampler runs every five minutes, or every minute with a one-minute aggregation interval
		String cronString = "0 0/5 * * * ?";
		if (AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval() == 1) {
			cronString = "0 0/1 * * * ?";
		}
		CronTrigger scheduledSampleTrigger = TriggerBuilder.newTrigger()
				.withIdentity(SAMPLE + TRIGG, JOB_GROUP)
				.withSchedule(CronScheduleBuilder.cronSchedule(cronString)).forJob(SAMPLE, JOB_GROUP)
				.build();
		// add the jobs to the scheduler
		MultilogScheduler.get().scheduler().scheduleJob(scheduledSample, scheduledSampleTrigger);
		// set up the cleaner job detail, since it will be executed only directly
		JobDetail cleaner = JobBuilder.newJob(SyslogCleanup.class).withIdentity(CLEAN, JOB_GROUP).storeDurably()
				.build();
		MultilogScheduler.get().scheduler().addJob(cleaner, false);
		// add the listener to sample before execution of syslog jobs
		MultilogScheduler.get().scheduler().getListenerManager().addJobListener(this,
				GroupMatcher.jobGroupEquals(JOB_GROUP));
	}

	/**
	 * Setup runs in order when the first client arrives. initState makes the lock and counters
	 * processSyslogMessage needs and resets triggerCleanup, so loadServiceParameters must come
	 * after it. A set holds the clients, so registering the same client twice counts once.
	 */
	public void registerClient(SyslogProcessorClient client) {
		try {
			if (clients.isEmpty()) {
				// A restarted ServiceController has no observers, so this registers again.
				ServiceController.get().registerObserver(this, observingTypes);
				// destroyState stopped the writers of the last run and dropped their queue
				if (messageQueue == null) {
					messageQueue = new SyslogMessageQueue();
					startElasticWriters();
				}
				initState();
				restoreSamplingState();
				loadSyslogFilters();
				loadServiceParameters();
				setUpScheduling();
			}
			clients.add(client);
		} catch (SchedulerException e) {
			logger.error("Unable to schedule jobs: ", e);
		}
	}

	@SuppressWarnings({ "unused", "WeakerAccess" })
	public void addMessageCount(int count) {
		messageCount += count;
		if (messageCount >= triggerCleanup) {
			logger.debug("Cleaning up syslog messages on messageCount=" + messageCount);
			try {
				MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey(CLEAN, JOB_GROUP));
				messageCount = 0;
			} catch (SchedulerException e) {
				logger.error("Error scheduling cleanup job!", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called only while clients is empty, so clearing clients does not drop a registered client.
	 */
	private void initState() {
		this.storingLock = new ReentrantLock();
		this.filtered = new AtomicLong(0);
		this.triggerCleanup = (Integer) ConfigurationPropertyDefaults.SYSLOG_CLEANUP_INTERVAL.getValue() * 1000;
		this.obfuscated = 0;
		this.allowed = -1;
		messageCount = 0;
		synchronized (samplesMonitorObject) {
			this.samples.clear();
		}
		this.receiveBuffer.clear();
		this.known.clear();
		this.clients.clear();
	}

	/**
	 * Stops the writers and drops the lock and counter, so processSyslogMessage needs a new
	 * registerClient before use.
	 */
	private void destroyState() {
		try {
			// The jobs and the listener go with the state; the next registerClient sets them up
			// again.
			MultilogScheduler.removeGroup(JOB_GROUP, getName());
		} catch (SchedulerException e) {
			logger.error("Unable to unschedule jobs: ", e);
		}
		this.storingLock = null;
		this.filtered = null;
		this.obfuscated = 0;
		this.allowed = -1;
		messageCount = 0;
		synchronized (samplesMonitorObject) {
			this.samples.clear();
		}
		for (int i = 0; i < MultilogElasticConnectionProvider.getNumWriters(); i++) {
			// Writers were made with the queue that is dropped below; registerClient creates new
			// ones.
			this.syslogElasticWriter[i].stopWriter();
		}
		this.receiveBuffer.clear();
		// The next registerClient makes a new queue with new writers.
		this.messageQueue = null;
		this.known.clear();
		this.clients.clear();
	}

	/**
	 * saveSamplingState must run before destroyState, because destroyState clears the counts it
	 * persists.
	 */
	public void unregisterClient(SyslogProcessorClient client) {
		clients.remove(client);
		if (clients.isEmpty()) {
			// service has ended, do the last flush and final cleanup
			saveSamplingState();
			destroyState();
		}
	}

}
