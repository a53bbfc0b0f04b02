package rs.zendenix.icmynet.model.multilog;

import java.util.Date;
import java.util.LinkedList;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.model.event.Event;

/**
 * The matching messages of one multi-message alarm from one exporter. check() raises an active
 * event when the alarm's message count is reached within its time window, and ends it when the
 * messages within the window fall below that count.
 */
public class MultiMessageAlarmEvent {

	private final String key;
	private final EventlogAlarm alarm;
	private final IPAddress exporter;
	// times of the matching messages, oldest first
	private final LinkedList<Date> matches = new LinkedList<Date>();
	// the raised event while the alarm is active
	private Event event;

	public MultiMessageAlarmEvent(String key, EventlogAlarm alarm, IPAddress exporter) {
		this.key = key;
		this.alarm = alarm;
		this.exporter = exporter;
	}

	public void add(SyslogMessage message) {
		add(message.getTime());
	}

	public void add(SnmpTrapMessage message) {
		add(message.getTime());
	}

	/**
	 * Shared by add() and check() under the same lock; while an event is active, each new match
	 * also raises its count.
	 */
	private synchronized void add(Date time) {
		matches.add(time);
		if (event != null) {
			event.setCount(event.getCount() + 1);
		}
	}

	/**
	 * @return the new active event, the ended event, or null when nothing changed
	 */
	public synchronized Event check() {
		// The long factor keeps large windows from int overflow; e.g. a 60 s window at 12:00:00
		// drops matches older than 11:59:00.
		long windowStart = System.currentTimeMillis() - alarm.getTimeWindow() * 1000L;
		while (!matches.isEmpty() && matches.getFirst().getTime() < windowStart) {
			matches.removeFirst();
		}
		// The emptiness test covers a messageCount of 0 or less, where getFirst() below would
		// otherwise throw.
		if (event == null && !matches.isEmpty() && matches.size() >= alarm.getMessageCount()) {
			event = new Event();
			event.setActivatorDescription(alarm.getName());
			event.setActivatorCondition(alarm.getCriterion().toPrefixNotation());
			event.setCategory(alarm.getAlarmType().name());
			event.setLevel(alarm.getLevel());
			event.setSourceIP(exporter);
			event.setSourceDescription(EventlogAlarmUtils.getAlarmSourceDescription(alarm, exporter));
			event.setStartMessage(alarm.getMessage());
			event.setCount((long) matches.size());
			// The start is the oldest match still in the window, not the time of this check.
			event.setStartTime(matches.getFirst());
			return event;
		}
		// The ended event is returned once and forgotten; a later check with enough matches opens
		// a new one.
		if (event != null && matches.size() < alarm.getMessageCount()) {
			Event ended = event;
			ended.setEndTime(new Date());
			event = null;
			return ended;
		}
		return null;
	}

	public String getKey() {
		return key;
	}

	public EventlogAlarm getAlarm() {
		return alarm;
	}

	public synchronized boolean isActive() {
		return event != null;
	}

	/**
	 * True only with no pending matches and no active event, so the holder can be dropped.
	 */
	public synchronized boolean isEmpty() {
		return matches.isEmpty() && event == null;
	}
}
