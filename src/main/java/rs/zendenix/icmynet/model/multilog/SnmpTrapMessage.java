/*
 * A plain holder for one received trap, filled field by field through setters;
 * getVariableBindingString flattens the bindings into one line of text. The numeric setters take
 * primitives and box them, so a null from sysupTime, requestId, errorStatus or errorIndex means
 * that setter was never called.
 */
package rs.zendenix.icmynet.model.multilog;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import rs.zendenix.icmynet.common.address.IPAddress;

/**
 * One received SNMP trap. Request id and the error fields are set for v2c traps only.
 */
public class SnmpTrapMessage {

	private IPAddress exporterAddress;
	private Date time;
	private List<VarBinding> varBindings;
	private String message;
	private String trapOid;
	private Long sysupTime;
	private Integer requestId;
	private Integer errorStatus;
	private Integer errorIndex;

	/**
	 * The bindings as "oid = value", joined by ", ".
	 */
	public String getVariableBindingString() {
		// A missing list yields an empty string rather than a failure; an empty list also joins to
		// an empty string.
		if (varBindings == null) {
			return "";
		}
		return varBindings.stream().map(vb -> vb.getOid() + " = " + vb.getValue()).collect(Collectors.joining(", "));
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

	public List<VarBinding> getVarBindings() {
		return varBindings;
	}

	public void setVarBindings(List<VarBinding> varBindings) {
		this.varBindings = varBindings;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTrapOid() {
		return trapOid;
	}

	public void setTrapOid(String trapOid) {
		this.trapOid = trapOid;
	}

	public Long getSysupTime() {
		return sysupTime;
	}

	/**
	 * Boxes the primitive, so getSysupTime returns null only until this is called.
	 */
	public void setSysupTime(long sysupTime) {
		this.sysupTime = sysupTime;
	}

	public Integer getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public Integer getErrorStatus() {
		return errorStatus;
	}

	public void setErrorStatus(int errorStatus) {
		this.errorStatus = errorStatus;
	}

	public Integer getErrorIndex() {
		return errorIndex;
	}

	public void setErrorIndex(int errorIndex) {
		this.errorIndex = errorIndex;
	}
}
