/*
 * Closes the active eventlog alarm events and notifies alarm users that they ended.
 * setEndTimeForActive stamps each active event with the current time and a fixed end message,
 * saves it and returns the list. sendMails then matches those events to alarms and starts an
 * EventlogAlarmSenderJob for the deactivations. Both managers use the EntityManager passed to the
 * constructor, which this class does not close.
 */
package rs.zendenix.icmynet.multilog.syslog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.manager.ModuleUtils;
import rs.zendenix.icmynet.manager.event.EventManager;
import rs.zendenix.icmynet.manager.event.EventManagerImpl;
import rs.zendenix.icmynet.manager.event.resolver.AlarmSourceDescriptionParser;
import rs.zendenix.icmynet.manager.multilog.MultilogManager;
import rs.zendenix.icmynet.manager.multilog.MultilogManagerImpl;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.User;
import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;
import rs.zendenix.icmynet.model.multilog.EventlogAlarm;

public class SyslogAlarmCleaner {

	private EventManager eventManager = new EventManagerImpl();
	private MultilogManager multilogManager;
	private static final String END_MESSAGE = "Alarm deactivated unexpectedly";
	
	public SyslogAlarmCleaner(EntityManager em) {
		eventManager.setEm(em);
		multilogManager = new MultilogManagerImpl();
		multilogManager.setEm(em);
	}
	
	public List<Event> setEndTimeForActive() {
		List<Event> events = eventManager.findAllActiveEventsForModule((ModuleIdentificator) ModuleUtils.moduleMap.get("eventlog"));
		// peek sets the end time and message before forEach saves, so each event is saved already
		// closed. The date is taken separately for each event.
		events.stream().peek(event -> {event.setEndTime(new Date()); event.setEndMessage(END_MESSAGE);}).forEach(eventManager::saveEvent);
		return events;
	}
	
	public void sendMails(List<Event> events) {
		Map<Event, List<User>> inactiveAlarmEmailMap = prepareMap(events);
			if (!inactiveAlarmEmailMap.isEmpty()) {
				// The active map is empty because these mails report deactivations only.
				EventlogAlarmSenderJob job = new EventlogAlarmSenderJob(new HashMap<>(), inactiveAlarmEmailMap);
				job.start();
			}
	}

	private Map<Event, List<User>> prepareMap(List<Event> events) {
		List<EventlogAlarm> alarms = multilogManager.findAllEventlogAlarms();
		Map<Event, List<User>> inactiveAlarmEmailMap = new HashMap<>();
		for (EventlogAlarm alarm: alarms) {
			for (Event event: events) {
				long alarmId = alarm.getId();
				// The alarm id is read from the SCOPE_ID field of the event's source description.
				// A value that Long.parseLong cannot read throws out of sendMails.
				String objectId = AlarmSourceDescriptionParser.parse(AlarmSourceDescriptionParser.TopLevelField.SCOPE_ID, event.getSourceDescription());
				long sourceAlarmId = Long.parseLong(objectId);
				// Events whose alarm has a null user list get no entry and no mail.
				if (alarmId == sourceAlarmId && alarm.getUsers() != null) {
					inactiveAlarmEmailMap.put(event, alarm.getUsers());
				}
			}
		}
		return inactiveAlarmEmailMap;
	}
}
