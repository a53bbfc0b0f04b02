/*
 * Builds the plain-text subject and body of an alarm mail from an Event and a flag telling whether
 * the alarm was activated or deactivated. The module name given at construction prefixes every
 * subject.
 */
package rs.zendenix.icmynet.jobs.server.email;

import java.text.SimpleDateFormat;
import java.util.Date;

import rs.zendenix.icmynet.model.event.Event;

/**
 * Composes the subject and text of the alarm event mails of a module.
 */
public class EmailBuilderProvider {

	private final String module;

	private EmailBuilderProvider(String module) {
		this.module = module;
	}

	/**
	 * Returns a new instance on every call; nothing is cached per module.
	 */
	public static EmailBuilderProvider getInstance(String module) {
		return new EmailBuilderProvider(module);
	}

	public String getSubject(Event event, boolean active) {
		// For example, module SYSLOG, description "Link down" and active true give "[SYSLOG] Alarm
		// Link down activated".
		return "[" + module + "] Alarm " + event.getActivatorDescription() + (active ? " activated" : " deactivated");
	}

	public String getBody(Event event, boolean active) {
		StringBuilder body = new StringBuilder();
		body.append("Alarm: ").append(event.getActivatorDescription()).append(active ? " activated" : " deactivated").append('\n');
		body.append("Level: ").append(event.getLevel()).append('\n');
		body.append("Exporter: ").append(event.getSourceIP()).append('\n');
		body.append("Condition: ").append(event.getActivatorCondition()).append('\n');
		body.append("Start time: ").append(format(event.getStartTime())).append('\n');
		// An active event has no end time, so the end line is written only for deactivation mails.
		if (!active) {
			body.append("End time: ").append(format(event.getEndTime())).append('\n');
		}
		body.append("Count: ").append(event.getCount()).append('\n');
		if (event.getTriggeringValues() != null) {
			body.append("Triggering values: ").append(event.getTriggeringValues()).append('\n');
		}
		// Activation mails carry the start message and deactivation mails the end message. A null
		// message adds nothing.
		String message = active ? event.getStartMessage() : event.getEndMessage();
		if (message != null) {
			body.append('\n').append(message).append('\n');
		}
		return body.toString();
	}

	/**
	 * A null time prints as an empty string. A new SimpleDateFormat per call shares no formatter
	 * state, and it uses the JVM's default time zone.
	 */
	private static String format(Date time) {
		return time == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
	}
}
