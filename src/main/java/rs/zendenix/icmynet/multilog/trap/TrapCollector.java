/*
 * Receives SNMP traps through a TrapListener and turns each one into an SnmpTrapMessage. Messages
 * the configured filter rejects are dropped; the rest are buffered until Quartz jobs in the
 * snmptrap group write them to the database. processPdu runs on the listener's worker threads and
 * jobToBeExecuted runs on the scheduler just before each job in the group. Both are synchronized
 * on the collector, and jobToBeExecuted hands the buffer to a writer, or the counters to the
 * sampler, and starts fresh ones. Writes happen every 15 seconds and whenever the buffer reaches
 * 100 messages, and a cleanup job fires after a configured number of stored messages.
 * configurationUpdate reloads the filters, the cleanup threshold or the listen port.
 */
package rs.zendenix.icmynet.multilog.trap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DateBuilder;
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
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.manager.filter.FilterActionManagerImpl;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;
import rs.zendenix.icmynet.model.multilog.ConfigurationPropertyDefaults;
import rs.zendenix.icmynet.model.multilog.ObservationType;
import rs.zendenix.icmynet.model.multilog.SnmpTrapMessage;
import rs.zendenix.icmynet.model.multilog.VarBinding;
import rs.zendenix.icmynet.model.netflow.configuration.AggregationIntervalConfigurationProvider;
import rs.zendenix.icmynet.multilog.ServiceController;
import rs.zendenix.icmynet.multilog.configuration.MultilogConfigurationObserver;
import rs.zendenix.icmynet.multilog.configuration.MultilogConfigurationUpdateException;
import rs.zendenix.icmynet.multilog.filter.MultilogValueProvider;
import rs.zendenix.icmynet.multilog.scheduling.MultilogScheduler;

public class TrapCollector implements CommandResponder, JobListener, MultilogConfigurationObserver {

	// Log
	private static Logger logger = LogManager.getLogger(TrapCollector.class);

	// Constants
	private static final String LICENSE_MSG = "NetVizura license info: You have exceeded the number of exporters covered by your license. Please, upgrade you NetVizura license.";
	/**
	 * Outcome string that marks a message as kept; loadTrapFilters also passes it as the default
	 * outcome.
	 */
	private static final String ACCEPT = "ACCEPT";
	/**
	 * Buffer size at which store fires the batch writer instead of waiting for the 15-second
	 * scheduled writer.
	 */
	private static final int BATCH_LIMIT = 100;
	private static final String JOB_GROUP = "snmptrap";
	private static final String TRIGG = "_trigg";
	private static final String SCHEDULED_WRITE = "writer_scheduled";
	private static final String BATCH_WRITE = "writer_batch";
	private static final String SAMPLE = "sampler";
	private static final String CLEAN = "cleaner";

	// Shared
	private HashSet<IPAddress> known;
	/**
	 * Maximum number of distinct exporters whose content is kept; a negative value such as the
	 * initial -1 disables the check in process.
	 */
	private int allowed = -1;
	/**
	 * Counts messages whose content was replaced by the license notice; this and the next two
	 * counters are handed to the sampler and reset in jobToBeExecuted.
	 */
	private long obfuscated = 0;
	private long received = 0;
	private long filtered = 0;
	private FilterActionSet filters;
	/**
	 * Stored messages since the last cleanup trigger; filtered messages do not advance it.
	 */
	private int messageCount = 0;
	/**
	 * Message count between cleanup runs, computed as the configured value times 1000, so a
	 * setting of 5 fires the cleaner every 5000 stored messages.
	 */
	private int triggerCleanup = (Integer) ConfigurationPropertyDefaults.TRAP_CLEANUP_INTERVAL.getValue() * 1000;

	// Buffer of received messages
	private List<SnmpTrapMessage> receiveBuffer;
	
	// The trap listener
	public TrapListener trapListener = new TrapListener();
	
	public TrapCollector() throws IOException, SchedulerException {
		known = new HashSet<IPAddress>();
		// Capacity 150 leaves room for messages that arrive after the 100th and before the writer
		// swaps the list out.
		receiveBuffer = new ArrayList<SnmpTrapMessage>(BATCH_LIMIT + 50);
		// Must run before tryToSetUpSnmp, because loadServiceParameters only sets the port on a
		// listener that is not yet bound.
		loadFiltersAndParameters();
		ServiceController.get().registerObserver(this, ObservationType.TRAP_CLEANUP, ObservationType.TRAP_FILTER,ObservationType.TRAP_PORT);
		trapListener.tryToSetUpSnmp(this);
		try {
			setUpScheduling();
		} catch (SchedulerException e) {
			// no collector is returned, so nothing else would release the bound port
			trapListener.tearDownSnmp();
			throw e;
		}
	}

	private void loadFiltersAndParameters() {
		loadServiceParameters();
		loadTrapFilters();
	}
	
	public int getPort() {
		return trapListener.getPort();
	}

	public int getAllowedExporters() {
		return allowed;
	}

	/**
	 * When the limit changes, the admitted exporters are forgotten so they are counted again
	 * against the new limit.
	 */
	public void setAllowedExporters(int allowed) {
		if (this.allowed != allowed) {
			this.allowed = allowed;
			known.clear();
		}
	}

	public int getCleanupTrigger() {
		return triggerCleanup;
	}

	public void setCleanupTrigger(int trigger) {
		triggerCleanup = trigger;
	}

	/**
	 * Any exception is logged and swallowed, so one bad trap never stops the listener thread.
	 * Synchronized, since the listener's worker threads share the buffer and the counters.
	 */
	public synchronized void processPdu(CommandResponderEvent event) {
		try {
			SnmpTrapMessage message = process(event);
			if (!isFiltered(message)) {
				store(message);
				// Once the threshold is reached the cleaner is fired and the count starts again
				// from zero.
				if (++messageCount >= triggerCleanup) {
					MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey(CLEAN, JOB_GROUP));
					messageCount = 0;
				}
			} else {
				filtered++;
			}
		} catch (Exception e) {
			logger.warn("Error in SNMP trap processor", e);
		}
	}
	
	@Override
	public void configurationUpdate(ObservationType type) throws MultilogConfigurationUpdateException {
		logger.debug("Reloading SNMP trap collector configuration");
		if (type == ObservationType.TRAP_FILTER) {
			loadTrapFilters();
		} else if (type == ObservationType.TRAP_CLEANUP) {
			loadServiceParameters();
		} else if (type == ObservationType.TRAP_PORT) {
			trySwitchTrapListeners();
		}
	}

	private void trySwitchTrapListeners() throws MultilogConfigurationUpdateException {
		int newPort = findTrapPort();
		
		// A new socket is bound only when the configured port actually differs from the current
		// one.
		if (newPort != trapListener.getPort()) {
			TrapListener newTrapListener = new TrapListener();
			newTrapListener.setPort(newPort);
			try {
				// The new listener binds before the old one is torn down, so a failed bind leaves
				// the old listener running on its port.
				newTrapListener.tryToSetUpSnmp(this);
				trapListener.tearDownSnmp();
				trapListener = newTrapListener;	
			}
			catch (IOException e) {
				// Releases whatever the failed setup managed to create before rethrowing as a
				// configuration error.
				newTrapListener.tearDownSnmp();
				newTrapListener = null;
				throw new MultilogConfigurationUpdateException("Failed to change SNMP trap listen port. Still listening on port "+trapListener.getPort(), TrapCollector.class, ObservationType.TRAP_PORT);
			}			
		}
	}
	
	private Integer findTrapPort() {
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		try {
			SystemPropertiesManager mngr = new SystemPropertiesManagerImpl();
			mngr.setEm(em);

			return mngr.getIntegerProperty("eventlog", ConfigurationPropertyDefaults.TRAP_PORT.name());
		} finally {
			em.close();
		}
	}	

	public void stopCollection() {		
		trapListener.tearDownSnmp();
		try {
			// The jobs and the listener go with the collector; a new collector sets them up again.
			MultilogScheduler.removeGroup(JOB_GROUP, getName());
		} catch (SchedulerException e) {
			logger.error("Unable to unschedule SNMP trap jobs", e);
		}
		logger.info("SnmpTrap collection stopped");
	}

	@Override 
	public synchronized void jobToBeExecuted(JobExecutionContext context) {
		String jobName = context.getJobDetail().getKey().getName();
		// Counters are copied and reset inside the same synchronized call that processPdu uses, so
		// no trap is counted twice or lost between two samples.
		if (SAMPLE.equals(jobName)) {
			TrapSampler sampler = (TrapSampler) context.getJobInstance();
			sampler.setPerformance(received,obfuscated,filtered);
			received = obfuscated = filtered = 0;
		} else if (SCHEDULED_WRITE.equals(jobName) || BATCH_WRITE.equals(jobName)) {
			TrapWriter writer = (TrapWriter) context.getJobInstance();
			// The writer takes the filled list and processPdu continues on a fresh one. Both
			// writer jobs take a swap, so whichever runs second may receive an empty list.
			List<SnmpTrapMessage> storeBuffer = receiveBuffer;
			receiveBuffer = new ArrayList<SnmpTrapMessage>(BATCH_LIMIT + 50);
			writer.setMessagesToPersist(storeBuffer);
			TrapAlarmTrigger trapAlarmTrigger = new TrapAlarmTrigger(storeBuffer);
			// Alarm checks run here on the scheduler thread for the same batch, before the writer
			// job executes.
			trapAlarmTrigger.checkForTriggeredAlarms();
			receiveBuffer.clear();
		}
	}

	@Override public void jobExecutionVetoed(JobExecutionContext context) {
	}

	@Override public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
	}

	/**
	 * Called only from processPdu, so it runs under the collector's lock and may update the
	 * exporter set and counters.
	 */
	private SnmpTrapMessage process(CommandResponderEvent event) {

		// Create data holders
		boolean obfuscate = false;

		// Attempt to retrieve an address from the packet
		IPAddress address = IPAddressFactory.createAddress(((UdpAddress) event.getStateReference().getAddress()).getInetAddress().getAddress());

		// Check if we have enough spots in the whitelist for this particular
		// message
		if (allowed >= 0 && !known.contains(address)) {
			// With allowed = 2, the first two distinct source addresses are admitted, and a third
			// new address gets the license notice while the first two keep their content.
			if (known.size() < allowed) {
				known.add(address);
			} else {
				obfuscate = true;
			}
		}

		// Retrieve the PDU for this trapd message
		PDU pdu = event.getPDU();

		// Create the message data holder
		SnmpTrapMessage message = new SnmpTrapMessage();
		List<VarBinding> varBindings = new ArrayList<VarBinding>();
		message.setExporterAddress(address);
		message.setTime(new Date());

		// Increment our received message counter
		received++;

		// Exporter not covered by the license, replace the content with the license notice
		if (obfuscate) {
			// The notice message has no bindings, so the v2 branch below finds fewer than two and
			// sets neither trap OID nor sysup time.
			message.setVarBindings(varBindings);
			message.setMessage(LICENSE_MSG);
			obfuscated++;
		}

		// Nope, normal packet
		else {

			// Extract variable bindings and messages
			for (VariableBinding pduVb : pdu.getVariableBindings()) {

				// Create a variable binding object
				VarBinding vb = new VarBinding();

				// Populate the data holder
				vb.setOid(pduVb.getOid().toString());
				// Each binding's value is stored as text, whatever its SNMP type.
				vb.setValue(pduVb.toValueString());
				vb.setOwner(message);
				varBindings.add(vb);
			}

			message.setVarBindings(varBindings);
			// The message text is derived from the bindings just collected.
			message.setMessage(message.getVariableBindingString());
		}

		// Do SNMP v1 specific stuff
		int pduType = pdu.getType();
		// v1 traps carry generic and specific numbers instead of an OID, so one is built. Generic
		// 0 gives 1.3.6.1.6.3.1.1.5.1. An enterprise-specific trap with enterprise 1.3.6.1.4.1.9
		// and specific 7 gives 1.3.6.1.4.1.9.0.7.
		if (pduType == PDU.V1TRAP) {

			// Create a PDU version 1
			PDUv1 pduv1 = (PDUv1) pdu;

			// Decode OID
			String trapOID = pduv1.getGenericTrap() == PDUv1.ENTERPRISE_SPECIFIC ? (pduv1.getEnterprise().toString() + ".0." + pduv1.getSpecificTrap()) : ("1.3.6.1.6.3.1.1.5." + (pduv1.getGenericTrap() + 1));

			// Actually set the OID on the message
			message.setTrapOid(trapOID);

			// Set timestamp
			message.setSysupTime(pduv1.getTimestamp());
		}

		// Do SNMP v2 or v3 specific stuff
		else if (pduType == PDU.TRAP) {

			// Extract stuff
			message.setRequestId(pdu.getRequestID().toInt());
			message.setErrorIndex(pdu.getErrorIndex());
			message.setErrorStatus(pdu.getErrorStatus());

			// Take care of the identification and timestamp
			if (2 <= varBindings.size()) {
				// The first binding is read as uptime from the raw PDU, and the second binding's
				// value text becomes the trap OID.
				message.setSysupTime(pdu.getVariableBindings().get(0).getVariable().toLong());
				message.setTrapOid(varBindings.get(1).getValue());
			}
		}

		return message;
	}

	private boolean isFiltered(SnmpTrapMessage message) {

		// Init
		if (message == null) {
			// A null message counts as accepted.
			return false;
		}

		// Match
		String outcome = ACCEPT;
		if (filters != null) {
			// With no filters loaded every message is accepted; any outcome other than ACCEPT
			// drops the message.
			outcome = filters.getOutcome(message, MultilogValueProvider.getInstance());
		}

		// Done
		return !(ACCEPT.equals(outcome));
	}

	private void store(SnmpTrapMessage message) throws SchedulerException {
		receiveBuffer.add(message);
		if (receiveBuffer.size() >= BATCH_LIMIT) {
			// Fires again for every further message until a writer swaps the buffer out.
			MultilogScheduler.get().scheduler().triggerJob(JobKey.jobKey(BATCH_WRITE, JOB_GROUP));
		}
	}

	private void loadServiceParameters() {
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		// The default is set first, so a failed read below leaves the default value times 1000 in
		// place.
		triggerCleanup = (Integer) ConfigurationPropertyDefaults.TRAP_CLEANUP_INTERVAL.getValue() * 1000;
		try {			
			SystemPropertiesManager mngr = new SystemPropertiesManagerImpl();
			mngr.setEm(em);

			// Only a listener that is not bound yet takes the port; a running one moves on a
			// TRAP_PORT change alone.
			if (!trapListener.isSnmpListening())
				trapListener.setPort(mngr.getIntegerProperty("eventlog", ConfigurationPropertyDefaults.TRAP_PORT.name()));
			triggerCleanup = mngr.getIntegerProperty("eventlog", ConfigurationPropertyDefaults.TRAP_CLEANUP_INTERVAL.name());
			// Scaled by 1000 in the same way as the default.
			triggerCleanup *= 1000;
		} catch (Exception e) {
			logger.error("Error while loading SNMP_TRAP service parameters, defaults will be used", e);
		} finally {
			em.close();
		}
	}

	private void loadTrapFilters() {
		// Cleared first, so a failed load leaves no filters and isFiltered accepts everything.
		filters = null;
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		try {
			FilterActionManagerImpl manager = new FilterActionManagerImpl(em);
			filters = manager.findByServiceName("TRAP", ACCEPT);
		} catch (Exception e) {
			logger.error("Error while loading SNMP trap filters from database, no filtering will be done", e);
		} finally {
			em.close();
		}
	}

	private void setUpScheduling() throws SchedulerException {

		// Create and schedule storage job
		JobDetail scheduledWrite = JobBuilder.newJob(TrapWriter.class).withIdentity(SCHEDULED_WRITE, JOB_GROUP).build();
		// The first write runs 5 seconds after setup and then every 15 seconds without end.
		SimpleTrigger scheduledWriteTrigger = TriggerBuilder.newTrigger().withIdentity(SCHEDULED_WRITE + TRIGG, JOB_GROUP).startAt(DateBuilder.futureDate(5, DateBuilder.IntervalUnit.SECOND)).withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(15).repeatForever()).forJob(SCHEDULED_WRITE, JOB_GROUP).build();
		MultilogScheduler.get().scheduler().scheduleJob(scheduledWrite, scheduledWriteTrigger);

		// Create the unscheduled storage job
		JobDetail batchWrite = JobBuilder.newJob(TrapWriter.class).withIdentity(BATCH_WRITE, JOB_GROUP).storeDurably().build();
		// Durable and without a trigger, so it runs only when store fires it. addJob with replace
		// set to false fails if a job with this key already exists.
		MultilogScheduler.get().scheduler().addJob(batchWrite, false);

		// Create and schedule sample job
		JobDetail scheduledSample = JobBuilder.newJob(TrapSampler.class).withIdentity(SAMPLE, JOB_GROUP).build();
		// An aggregation interval of 1 samples at second 0 of every minute; any other value
		// samples every 5 minutes.
		String cronString = AggregationIntervalConfigurationProvider.getInstance().getAggregationInterval()==1?"0 0/1 * * * ?":"0 0/5 * * * ?";
		CronTrigger scheduledSampleTrigger = TriggerBuilder.newTrigger().withIdentity(SAMPLE + TRIGG, JOB_GROUP).withSchedule(CronScheduleBuilder.cronSchedule(cronString)).forJob(SAMPLE, JOB_GROUP).build();
		MultilogScheduler.get().scheduler().scheduleJob(scheduledSample, scheduledSampleTrigger);

		// Create cleanup job
		JobDetail cleaner = JobBuilder.newJob(TrapCleanup.class).withIdentity(CLEAN, JOB_GROUP).storeDurably().build();
		// Durable and without a trigger like the batch writer; only processPdu fires it.
		MultilogScheduler.get().scheduler().addJob(cleaner, false);

		// Listen to all jobs of the trap group
		MultilogScheduler.get().scheduler().getListenerManager().addJobListener(this, GroupMatcher.jobGroupEquals(JOB_GROUP));
	}

	/**
	 * Returns "TrapCollector", which stopCollection passes when removing the job group.
	 */
	public String getName() {
		return  this.getClass().getSimpleName();
	}
}
