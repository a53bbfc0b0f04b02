package rs.zendenix.icmynet.model.multilog;

import rs.zendenix.icmynet.common.address.IPAddress;

public class EventlogAlarmUtils {

	/**
	 * The source of an alarm event as FIELD=value pairs, the alarm id as SCOPE_ID, e.g.
	 * "SCOPE_ID=12;EXPORTER=10.0.0.1".
	 */
	public static String getAlarmSourceDescription(EventlogAlarm alarm, IPAddress exporter) {
		// Stored as the event's source_description and matched there as exact text, so keep this
		// format.
		return "SCOPE_ID=" + alarm.getId() + ";EXPORTER=" + exporter;
	}
}
