package rs.zendenix.icmynet.model.multilog;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import rs.zendenix.icmynet.model.filter.Criterion;
import rs.zendenix.icmynet.model.login.User;

/**
 * An alarm on syslog messages or traps. An instant alarm raises an event for every matching
 * message; a multi-message alarm is active while at least messageCount matching messages from one
 * exporter fall within the last timeWindow seconds.
 */
@Entity
@Table(name = "eventlog_alarm")
public class EventlogAlarm {

	@Id
	private Long id;

	private String name;

	/**
	 * Stored by name, so renaming an EventlogAlarmType constant breaks existing rows.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "alarm_type")
	private EventlogAlarmType alarmType;

	// the criterion in prefix notation
	@Column(name = "criterion")
	private String condition;

	private Integer level;

	private String message;

	@Column(name = "instant_message")
	private boolean instantMessage;

	/**
	 * For multi-message alarms: the number of matches needed from one exporter within timeWindow
	 * seconds, e.g. 2 within 2.
	 */
	@Column(name = "message_count")
	private int messageCount;

	@Column(name = "time_window")
	private int timeWindow;

	/**
	 * Loaded eagerly so the recipients can be read after the entity manager is closed.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "eventlog_alarm_user", joinColumns = @JoinColumn(name = "alarm_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
	private List<User> users;

	@Transient
	private Criterion criterion;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public EventlogAlarmType getAlarmType() {
		return alarmType;
	}

	/**
	 * Parsed on first call and cached in the transient field; a later change to condition on this
	 * instance is not seen.
	 */
	public Criterion getCriterion() {
		if (criterion == null) {
			criterion = Criterion.parse(condition);
		}
		return criterion;
	}

	public Integer getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public boolean isInstantMessage() {
		return instantMessage;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public int getTimeWindow() {
		return timeWindow;
	}

	public List<User> getUsers() {
		return users;
	}
}
