/*
 * Matches a batch of SNMP trap messages against every SNMP_TRAP alarm, turns the matches into
 * events, stores them and queues notification mails. checkForTriggeredAlarms drives everything on
 * one entity manager and its unwrapped JDBC connection. trigger evaluates each alarm against each
 * message: instant alarms yield events merged per alarm, criterion and exporter, while other
 * alarms feed message windows kept in a static map that outlives the instance. Afterwards the
 * windows are checked, instant events and newly active window events are batch-inserted,
 * deactivated ones are updated, and mails are sent for events whose alarm has users.
 */
package rs.zendenix.icmynet.multilog.trap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import rs.zendenix.icmynet.model.multilog.SnmpTrapMessage;
import rs.zendenix.icmynet.multilog.syslog.EventlogAlarmSenderJob;

public class TrapAlarmTrigger {

    private static Logger logger = LogManager.getLogger(TrapAlarmTrigger.class);

    private final static String moduleTag = "eventlog";

    private List<SnmpTrapMessage> data;
    private List<EventlogAlarm> allAlarms;
    /**
     * Instant events of this run, keyed by alarm id + criterion text + exporter address; merging
     * therefore happens only within one instance's batch.
     */
    private HashMap<String, Event> events;
    /**
     * Static, so the message windows of non-instant alarms carry over between runs and instances.
     * Keys are alarm id + exporter address + criterion text, and an entry leaves only when its
     * window reports empty.
     */
    private static Map<String, MultiMessageAlarmEvent> multiMessageEvents = new HashMap<String, MultiMessageAlarmEvent>();
    private List<Event> newActiveEvents;
    private List<Event> newInactiveEvents;

    /**
     * Maps an event to the users to mail. Only the first event of a merged key is put here, and
     * merging updates that same object, so the mail sees the final count and times.
     */
    private HashMap<Event, List<User>> activeAlarmEmailMap = new HashMap<Event, List<User>>();
    private HashMap<Event, List<User>> inactiveAlarmEmailMap = new HashMap<Event, List<User>>();

    public TrapAlarmTrigger(List<SnmpTrapMessage> data) {
        this.data = data;
        this.events = new HashMap<String, Event>();
        this.newActiveEvents = new ArrayList<Event>();
        this.newInactiveEvents = new ArrayList<Event>();
    }

    /**
     * Lists and mail maps are filled here and never cleared, so each instance covers one batch of
     * messages.
     */
    public void checkForTriggeredAlarms() {

        logger.debug("Checking triggered trap alarms");

        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        Connection con = em.unwrap(Connection.class);

        try {

            MultilogManager alarmMngr = new MultilogManagerImpl();
            alarmMngr.setEm(em);
            LoginManager loginManager = new LoginManagerImpl();
            loginManager.setEm(em);
            // The module registered under the "eventlog" tag supplies the id attached to every
            // stored event.
            ModuleIdentificator module = (ModuleIdentificator) ModuleUtils.moduleMap.get(moduleTag);
            EventManager eventMngr = new EventManagerImpl();
            eventMngr.setEm(em);

            // Alarms are loaded once, and each message is then checked against all of them, so the
            // work grows with messages × alarms.
            allAlarms = alarmMngr.findEventlogAlarmsForType(EventlogAlarmType.SNMP_TRAP);

            for (int i = 0; i < data.size(); i++) {
                SnmpTrapMessage trapMessage = data.get(i);

                for (EventlogAlarm alarm : allAlarms) {
                    Event event = trigger(alarm, trapMessage);
                    if (event != null) {
                        // instant events with the same alarm, criterion and exporter are merged into one
                        Event existingEvent = events.get(alarm.getId() + alarm.getCriterion().toString() + trapMessage.getExporterAddress());
                        if (existingEvent == null) {
                            events.put(alarm.getId() + alarm.getCriterion().toString() + trapMessage.getExporterAddress(), event);
                            if (alarm.getUsers() != null && !alarm.getUsers().isEmpty()) {
                                activeAlarmEmailMap.put(event, alarm.getUsers());
                            }
                        } else {
                            // Worked merge: a stored event at 10:00 (start = end = 10:00, count 1)
                            // gets a match at 10:05, giving count 2 and end 10:05. A following
                            // match at 9:58 gives count 3 and start 9:58. Only the new start is
                            // compared, because instant events have equal start and end.
                            existingEvent.setCount(existingEvent.getCount() + 1);
                            if (existingEvent.getStartTime().after(event.getStartTime()))
                                existingEvent.setStartTime(event.getStartTime());

                            if (existingEvent.getEndTime().before(event.getStartTime()))
                                existingEvent.setEndTime(event.getStartTime());
                        }
                    }
                }
            }

            // Runs after every message has been fed to the windows, so this batch is included
            // before they are checked.
            checkForTriggeredMultiMessageEvents();

            // Merged instant events are inserted with flag false and newly active window events
            // with true; deactivated window events are updated instead of inserted.
            eventMngr.batchInsertEventList(con, module.getId(), new ArrayList<Event>(events.values()), false);

            eventMngr.batchInsertEventList(con, module.getId(), newActiveEvents, true);
            eventMngr.batchUpdateEventList(con, module.getId(), newInactiveEvents);
            // Mails go out only after the database writes; any exception before this point skips
            // them.
            sendEmails();

        } catch (Exception e) {
            logger.error("Error checking triggered trap alarms", e);
            e.printStackTrace();
        } finally {
            // The connection is closed before the entity manager it was unwrapped from.
            try {
                con.close();
            } catch (SQLException e) {
                logger.error("Could not close connection", e);
            }
            em.close();
        }

    }

    private void sendEmails() {
        // A sender job is started only when at least one of the two maps has entries.
        if (!activeAlarmEmailMap.isEmpty() || !inactiveAlarmEmailMap.isEmpty()) {
            EventlogAlarmSenderJob job = new EventlogAlarmSenderJob(activeAlarmEmailMap, inactiveAlarmEmailMap);
            job.start();
        }
    }

    private void checkForTriggeredMultiMessageEvents() {
        // Iterates over a copy of the values because entries are removed from the static map
        // inside the loop.
        for (MultiMessageAlarmEvent mmae : new ArrayList<MultiMessageAlarmEvent>(multiMessageEvents.values())) {
            Event event = mmae.check();
            if (event != null) {
                List<User> users = mmae.getAlarm().getUsers();
                // A non-null event from check is filed by isActive: active ones are inserted
                // later, inactive ones updated.
                if (mmae.isActive()) {
                    newActiveEvents.add(event);
                    if (users != null && !users.isEmpty()) {
                        activeAlarmEmailMap.put(event, users);
                    }
                } else {
                    newInactiveEvents.add(event);
                    if (users != null && !users.isEmpty()) {
                        inactiveAlarmEmailMap.put(event, users);
                    }
                }
            }
            // Dropping empty windows keeps the static map from holding them forever.
            if (mmae.isEmpty()) {
                multiMessageEvents.remove(mmae.getKey());
            }
        }
    }

    /**
     * Returns an event only for an instant alarm whose criterion matches. For any other matching
     * alarm, the message is added to its window and null is returned, which the caller treats like
     * no match.
     */
    private Event trigger(EventlogAlarm alarm, SnmpTrapMessage snmpTrapMessage) {

        Event event = null;
        if (alarm.getCriterion().eval(snmpTrapMessage, TrapAlarmValueProvider.getInstance())) {
            if (alarm.isInstantMessage()) {
                event = new Event();
                event.setActivatorDescription(alarm.getName());
                event.setActivatorCondition(alarm.getCriterion().toPrefixNotation());
                event.setCategory(alarm.getAlarmType().name());
                event.setLevel(alarm.getLevel());
                event.setSourceIP(snmpTrapMessage.getExporterAddress());
                event.setSourceDescription(EventlogAlarmUtils.getAlarmSourceDescription(alarm, snmpTrapMessage.getExporterAddress()));
                event.setStartMessage(alarm.getMessage());
                event.setTriggeringValues(getTriggerValues(alarm.getCriterion(), snmpTrapMessage));
                // One occurrence whose start and end are both the trap time; the merge in
                // checkForTriggeredAlarms widens this range.
                event.setCount(1l);
                event.setStartTime(snmpTrapMessage.getTime());
                event.setEndTime(snmpTrapMessage.getTime());
            } else {
                // Window key; the first match creates the window and stores it in the static map
                // for later batches.
                String key = alarm.getId().toString() + snmpTrapMessage.getExporterAddress() + alarm.getCriterion().toString();
                MultiMessageAlarmEvent mmae = multiMessageEvents.get(key);
                if (mmae == null) {
                    mmae = new MultiMessageAlarmEvent(key, alarm, snmpTrapMessage.getExporterAddress());
                    multiMessageEvents.put(key, mmae);
                }
                mmae.add(snmpTrapMessage);
            }
        }
        return event;
    }

    /**
     * Recursively lists the fields the criterion reads: a simple criterion gives "NAME = value; "
     * and a composite concatenates its children, e.g. "SRC_IP = <address>; TRAP_OID = <oid>; ".
     * Any other criterion type returns null, which StringBuffer.append writes as "null" inside a
     * composite.
     */
    private String getTriggerValues(Criterion criterion, SnmpTrapMessage snmpTrapMessage) {
        TrapAlarmValueProvider instance = TrapAlarmValueProvider.getInstance();
        if (criterion instanceof SimpleCriterion) {
            SimpleCriterion sc = (SimpleCriterion) criterion;
            return sc.getFieldName() + " = " + instance.getValue(snmpTrapMessage, sc.getFieldName()) + "; ";
        } else if (criterion instanceof CompositeCriterion) {
            StringBuffer sb = new StringBuffer();
            CompositeCriterion cc = (CompositeCriterion) criterion;
            for (Criterion c : cc.getCriterions()) {
                sb.append(getTriggerValues(c, snmpTrapMessage));
            }
            return sb.toString();
        }
        return null;
    }
}
