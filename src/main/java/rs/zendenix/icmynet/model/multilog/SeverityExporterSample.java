/*
 * Maps one row of the severity counter table; the exporter is kept as text and turned back into an
 * IPAddress on every read, and the count is raised in place by incCount().
 */
package rs.zendenix.icmynet.model.multilog;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import rs.zendenix.icmynet.common.address.IPAddress;
import rs.zendenix.icmynet.common.address.IPAddressFactory;

/**
 * Number of syslog messages of one severity from one exporter in one sampling period.
 */
@Entity
@Table(name = "severity_exporter_counter", schema = "multilog")
public class SeverityExporterSample {

	/**
	 * The database generates the id on insert, so new samples are saved with it null.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Temporal(TemporalType.TIMESTAMP)
	private Date time;

	private Integer severity;

	// the inet column in its text form
	private String exporter;

	private Long count;

	public Integer getSeverity() {
		return severity;
	}

	public void setSeverity(Integer severity) {
		this.severity = severity;
	}

	/**
	 * Parses the stored text again on each call; a null column yields null instead of being
	 * parsed.
	 */
	public IPAddress getExporterAddress() {
		return exporter == null ? null : IPAddressFactory.createAddress(exporter);
	}

	/**
	 * Stores the address in its toString form, the text that getExporterAddress parses back.
	 */
	public void setExporterAddress(IPAddress exporterAddress) {
		this.exporter = exporterAddress == null ? null : exporterAddress.toString();
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	/**
	 * The Long is unboxed here, so setCount must have given it a value before the first call.
	 */
	public void incCount() {
		count++;
	}
}
