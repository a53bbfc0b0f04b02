/*
 * Evaluates a batch of syslog messages against every SYSLOG-type eventlog alarm and stores the
 * resulting alarm events. An instant alarm creates an event per match, and repeats are merged
 * within the batch. Other alarms feed a MultiMessageAlarmEvent kept in a static map that all
 * instances share under one lock, and its check may yield an event that is stored as active or
 * inactive. checkForTriggeredAlarms drives the pass on one EntityManager and its JDBC connection:
 * match, check multi-message entries, batch insert and update, then hand the emails to a
 * background EventlogAlarmSenderJob.
 */
package rs.zendenix.icmynet.multilog.syslog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.ModuleUtils;
import rs.zendenix.icmynet.manager.event.EventManager;
import rs.zendenix.icmynet.manager.event.EventManagerImpl;
import rs.zendenix.icmynet.manager.login.LoginManager;
import rs.zendenix.icmynet.manager.login.LoginManagerImpl;
import rs.zendenix.icmynet.manager.multilog.MultilogManager;
import rs.zendenix.icmynet.manager.multilog.MultilogManagerImpl;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.filter.CompositeCriterion;
import rs.zendenix.icmynet.model.filter.Criterion;
import rs.zendenix.icmynet.model.filter.SimpleCriterion;
import rs.zendenix.icmynet.model.login.User;
import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;
import rs.zendenix.icmynet.model.multilog.EventlogAlarm;
import rs.zendenix.icmynet.model.multilog.EventlogAlarmType;
import rs.zendenix.icmynet.model.multilog.EventlogAlarmUtils;
import rs.zendenix.icmynet.model.multilog.MultiMessageAlarmEvent;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;

public class SyslogAlarmTrigger {

	private static Logger logger = LogManager.getLogger(SyslogAlarmTrigger.class);
	
	private static final String moduleTag = "eventlog";
	
	private List<SyslogMessage> data;
	private List<EventlogAlarm> allAlarms;
	/**
	 * Instant events of this batch, keyed by alarm id, criterion text and exporter address.
	 */
	private HashMap<String, Event> events;
	// shared by all instances, guards multiMessageEvents
	private static Lock multiMessageEventsLock = new ReentrantLock();
	/**
	 * Lives across batches and instances, so a multi-message alarm can gather messages from
	 * several triggers and threads.
	 */
	private static Map<String, MultiMessageAlarmEvent> multiMessageEvents = new HashMap<>();
	private List<Event> newActiveEvents;		// active events to batch insert
	private List<Event> newInactiveEvents;		// inactive events to batch update
	// to prepare mails to send
	private HashMap<Event, List<User>> activeAlarmEmailMap = new HashMap<> ();	
	private HashMap<Event, List<User>> inactiveAlarmEmailMap = new HashMap<> ();
	
	/**
	 * The module is resolved once per instance and is used for new events and for the batch calls.
	 */
	ModuleIdentificator module = (ModuleIdentificator) ModuleUtils.moduleMap.get(moduleTag);

	public SyslogAlarmTrigger(List<SyslogMessage> data) {
		this.data = data;
		this.events = new HashMap<>();
		newActiveEvents = new ArrayList<>();
		newInactiveEvents = new ArrayList<>();
	}

	public void checkForTriggeredAlarms() {
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		// The batch calls run on this connection. Both the connection and the EntityManager are
		// closed in finally.
		Connection con = em.unwrap(Connection.class);
		try {
			MultilogManager alarmMngr = new MultilogManagerImpl();
			alarmMngr.setEm(em);
			LoginManager loginManager = new LoginManagerImpl();
			loginManager.setEm(em);
			EventManager eventMngr = new EventManagerImpl();
			eventMngr.setEm(em);
			allAlarms = alarmMngr.findEventlogAlarmsForType(EventlogAlarmType.SYSLOG);
			
			// Each message is tested against each alarm, so one message can raise events for
			// several alarms.
			for (int i = 0; i < data.size(); i++) {
				SyslogMessage syslogMessage = data.get(i);
			
				for (EventlogAlarm alarm: allAlarms) {
					Event event = trigger(alarm, syslogMessage);
					if (event != null) {
						// Instant events are merged per alarm, criterion text and exporter, so repeats
						// in a batch become one event with a count and a widened time span.
						Event existingEvent = events.get(alarm.getId() + alarm.getCriterion().toString() + syslogMessage.getExporterAddress());
						if (existingEvent == null) {
							events.put(alarm.getId() + alarm.getCriterion().toString() + syslogMessage.getExporterAddress(), event);
							if (alarm.getUsers() != null && !alarm.getUsers().isEmpty())
								activeAlarmEmailMap.put(event, alarm.getUsers());
						} else {
							// Example: a first match at t=5 and a repeat at t=1 leave count 2,
							// start t=1 and end t=5.
							existingEvent.setCount(existingEvent.getCount() + 1);
							if (existingEvent.getStartTime().after(event.getStartTime())) {
								existingEvent.setStartTime(event.getStartTime());
							}
							if (existingEvent.getEndTime().before(event.getStartTime())) {
								existingEvent.setEndTime(event.getStartTime());
							}
						}
					}
				}
			}
			// This runs after the message loop, so messages added to multi-message entries in this
			// batch are part of their check.
			checkForTriggeredMultiMessageEvents();
			// Order: merged instant events first, then newly active multi-message events, then
			// updates for those that went inactive.
			eventMngr.batchInsertEventList(con, module.getId(), new ArrayList<Event>(events.values()), false);
			eventMngr.batchInsertEventList(con, module.getId(), newActiveEvents, true);
			eventMngr.batchUpdateEventList(con, module.getId(), newInactiveEvents);
			// send mails
			sendEmails();
		} catch (Exception e) {
			// Any failure ends the pass. No mails are sent then, because sendEmails is the last
			// step in the try.
			logger.error("Error checking triggered syslog alarms", e);
			e.printStackTrace();
		} finally {
			try {
				con.close();
			} catch (SQLException e) {
				logger.error("Could not close connection", e);
			}
			em.close();
		}
	}

/* Sending emails is done through new thread */
	
	private void sendEmails() {
		
		// The maps are handed to the job thread by reference; this trigger does not change them
		// after this point.
		if (!(activeAlarmEmailMap.isEmpty() && inactiveAlarmEmailMap.isEmpty())) {
			EventlogAlarmSenderJob job = new EventlogAlarmSenderJob(activeAlarmEmailMap, inactiveAlarmEmailMap);
			job.start();
		}
		
	}

	private void checkForTriggeredMultiMessageEvents() {
		multiMessageEventsLock.lock();
		if (multiMessageEvents != null && multiMessageEvents.values().size() > 0) {
			// A snapshot of the entries is taken under the lock and checked with the lock
			// released, so triggers on other threads can keep adding messages meanwhile.
			ArrayList<MultiMessageAlarmEvent> list = new ArrayList<>(multiMessageEvents.values());
			multiMessageEventsLock.unlock();
			for (MultiMessageAlarmEvent mmae: list) {
				Event event = mmae.check();
				if (event != null) {
					List<User> users = mmae.getAlarm().getUsers();
					// isActive decides whether the event returned by check is inserted as new or
					// queued as an update.
					if (mmae.isActive()) {
						newActiveEvents.add(event);
					// put emails to send in map
						if (users != null && !users.isEmpty())
							activeAlarmEmailMap.put(event, users);
					} else {
						newInactiveEvents.add(event);
						if (users != null && !users.isEmpty())
						// put emails to send in map
							inactiveAlarmEmailMap.put(event, users);
					}
				}
				// Entries with no messages left are dropped from the shared map; checked under the
				// lock, so a message another trigger adds meanwhile keeps its entry.
				multiMessageEventsLock.lock();
				if (mmae.isEmpty()) {
						multiMessageEvents.remove(mmae.getKey());
				}
				multiMessageEventsLock.unlock();
			}
		} else {		
			multiMessageEventsLock.unlock();
		}
	}

	/**
	 * Returns a new Event only when an instant alarm's criterion matches. A matching multi-message
	 * alarm adds the message to its shared entry and returns null, and so does a non-match.
	 */
	private Event trigger(EventlogAlarm alarm, SyslogMessage syslogMessage) {
		Event event = null;
		if (alarm.getCriterion().eval(syslogMessage, SyslogAlarmValueProvider.getInstance())) {
			if (alarm.isInstantMessage()) {
				event = new Event();
				event.setActivatorDescription(alarm.getName());
				event.setActivatorCondition(alarm.getCriterion().toPrefixNotation());
				event.setCategory(alarm.getAlarmType().name());
				event.setLevel(alarm.getLevel());
				event.setSourceIP(syslogMessage.getExporterAddress());
				event.setSourceDescription(EventlogAlarmUtils.getAlarmSourceDescription(alarm, syslogMessage.getExporterAddress()));
				event.setStartMessage(alarm.getMessage());
				event.setTriggeringValues(getTriggerValues(alarm.getCriterion(), syslogMessage));
				event.setCount(1L);
				event.setStartTime(syslogMessage.getTime());
				event.setEndTime(syslogMessage.getTime());
				event.setModule(module);
			} else {
				// One entry per alarm, exporter and criterion text, so each exporter is counted
				// separately.
				String key = alarm.getId().toString() + syslogMessage.getExporterAddress() + alarm.getCriterion().toString();
				// One lock section for get, put and add, so two threads share one entry and a
				// check cannot drop it between get and add.
				multiMessageEventsLock.lock();
				MultiMessageAlarmEvent mmae = multiMessageEvents.get(key);
				if (mmae == null) {
					mmae = new MultiMessageAlarmEvent(key, alarm, syslogMessage.getExporterAddress());
					multiMessageEvents.put(key, mmae);
				}
				mmae.add(syslogMessage);
				multiMessageEventsLock.unlock();
			}
		}
		return event;
	}

	/**
	 * Recursively lists each simple criterion's field name and the message's value for it; a
	 * composite of two gives, for example, "SEVERITY = 3; MESSAGE = link down; ". Other criterion
	 * types give null.
	 */
	private String getTriggerValues(Criterion criterion, SyslogMessage syslogMessage) {
		SyslogAlarmValueProvider instance = SyslogAlarmValueProvider.getInstance();
		if (criterion instanceof SimpleCriterion) {
			SimpleCriterion sc = (SimpleCriterion)criterion;
			return sc.getFieldName() + " = " + instance.getValue(syslogMessage, sc.getFieldName()) + "; ";
		}
		if (criterion instanceof CompositeCriterion) {
			StringBuffer sb = new StringBuffer();
			CompositeCriterion cc = (CompositeCriterion)criterion;
			for (Criterion c: cc.getCriterions()) {
				sb.append(getTriggerValues(c, syslogMessage));
			}
			return sb.toString();
		}
		return null;
	}

}
