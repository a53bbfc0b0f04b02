/*
 * Sends alarm emails on its own thread, so callers return without waiting for delivery. Each map
 * pairs an activated or deactivated event with the users to notify, and run passes both maps to
 * one EventEmailSender with a 15-second limit.
 */
package rs.zendenix.icmynet.multilog.syslog;

import java.util.List;
import java.util.Map;

import rs.zendenix.icmynet.jobs.server.email.EmailBuilderProvider;
import rs.zendenix.icmynet.jobs.server.email.EventEmailSender;
import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.User;

public class EventlogAlarmSenderJob extends Thread {

	Map<Event, List<User>> activeAlarmEmailMap;
	Map<Event, List<User>> inactiveAlarmEmailMap;
	private static final long SEND_TIME_LIMIT = 15_000;
		
	public EventlogAlarmSenderJob(Map<Event, List<User>> activeAlarmEmailMap, 
			Map<Event, List<User>> inactiveAlarmEmailMap) {
		super();
		this.activeAlarmEmailMap = activeAlarmEmailMap;
		this.inactiveAlarmEmailMap = inactiveAlarmEmailMap;
	}

	@Override
	public void run() {
		// When neither map has an entry, no sender is built.
		if (!(activeAlarmEmailMap.isEmpty() && inactiveAlarmEmailMap.isEmpty())) {
			EventEmailSender sender = new
					EventEmailSender(EmailBuilderProvider.getInstance("eventlog"), activeAlarmEmailMap, inactiveAlarmEmailMap);
			sender.sendEmails(SEND_TIME_LIMIT);
		}
	}
}
