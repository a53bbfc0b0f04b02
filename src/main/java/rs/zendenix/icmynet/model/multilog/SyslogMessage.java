/*
 * A plain holder for one received syslog message, set field by field; severity and facility are
 * taken as ints and stored boxed, so they read as null until set.
 */
package rs.zendenix.icmynet.model.multilog;

import java.util.Date;

import rs.zendenix.icmynet.common.address.IPAddress;

/**
 * One received syslog message; severity and facility come from its PRI.
 */
public class SyslogMessage {

	/**
	 * No setter is declared for the id, so messages built only through these setters keep it null.
	 */
	private Long id;
	private Integer severity;
	private Integer facility;
	private IPAddress exporterAddress;
	private Date time;
	private String message;

	public Long getId() {
		return id;
	}

	public Integer getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public Integer getFacility() {
		return facility;
	}

	public void setFacility(int facility) {
		this.facility = facility;
	}

	public IPAddress getExporterAddress() {
		return exporterAddress;
	}

	public void setExporterAddress(IPAddress exporterAddress) {
		this.exporterAddress = exporterAddress;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
