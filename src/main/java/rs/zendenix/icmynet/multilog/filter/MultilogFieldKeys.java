package rs.zendenix.icmynet.multilog.filter;

/**
 * The fields of syslog and trap messages that filters and alarms can test.
 */
public enum MultilogFieldKeys {
	/**
	 * These names appear as field keys in criterion text, e.g. (CONTAINS MESSAGE "fail").
	 */
	SEVERITY, FACILITY, SRC_IP, MESSAGE, TRAP_OID, VAR_BINDINGS
}
