/*
 * JPA entity for a row of the event table. It keeps the source address as text, converting through
 * IPAddress in the getter and setter, and keeps only the module's id rather than the module. Event
 * does not override equals or hashCode, so maps keyed by Event, as in the mail sender, group
 * events by object identity.
 */
package rs.zendenix.icmynet.model.event;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;
import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;

/**
 * An alarm event of a module; it is active while it has no end time.
 */
@Entity
@Table(name = "event")
public class Event {

	/**
	 * The database assigns the id on insert; the batch insert in EventManagerImpl copies it back
	 * from the generated keys.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Only the numeric id is held, set through setModule.
	 */
	@Column(name = "module_id")
	private Long moduleId;

	private Integer level;

	private String category;

	// the inet column in its text form
	@Column(name = "source_ip")
	private String sourceIP;

	@Column(name = "source_description")
	private String sourceDescription;

	@Column(name = "activator_description")
	private String activatorDescription;

	@Column(name = "activator_condition")
	private String activatorCondition;

	@Column(name = "triggering_values")
	private String triggeringValues;

	@Column(name = "start_message")
	private String startMessage;

	@Column(name = "end_message")
	private String endMessage;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_time")
	private Date startTime;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "end_time")
	private Date endTime;

	private Long count;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * A null module stores a null id.
	 */
	public void setModule(ModuleIdentificator module) {
		this.moduleId = module == null ? null : module.getId();
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public IPAddress getSourceIP() {
		// Each call parses a new IPAddress. Text that is not a literal address is looked up as a
		// host name by InetAddress.getByName, and an unresolvable value throws
		// IllegalArgumentException.
		return sourceIP == null ? null : IPAddressFactory.createAddress(sourceIP);
	}

	public void setSourceIP(IPAddress sourceIP) {
		// Stores the host-address form, for example 192.168.1.10.
		this.sourceIP = sourceIP == null ? null : sourceIP.toString();
	}

	public String getSourceDescription() {
		return sourceDescription;
	}

	public void setSourceDescription(String sourceDescription) {
		this.sourceDescription = sourceDescription;
	}

	public String getActivatorDescription() {
		return activatorDescription;
	}

	public void setActivatorDescription(String activatorDescription) {
		this.activatorDescription = activatorDescription;
	}

	public String getActivatorCondition() {
		return activatorCondition;
	}

	public void setActivatorCondition(String activatorCondition) {
		this.activatorCondition = activatorCondition;
	}

	public String getTriggeringValues() {
		return triggeringValues;
	}

	public void setTriggeringValues(String triggeringValues) {
		this.triggeringValues = triggeringValues;
	}

	public String getStartMessage() {
		return startMessage;
	}

	public void setStartMessage(String startMessage) {
		this.startMessage = startMessage;
	}

	public String getEndMessage() {
		return endMessage;
	}

	public void setEndMessage(String endMessage) {
		this.endMessage = endMessage;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}
}
