/*
 * The kinds of message an alarm can watch; the name of the chosen kind becomes the event category.
 */
package rs.zendenix.icmynet.model.multilog;

public enum EventlogAlarmType {
	SYSLOG, SNMP_TRAP
}
