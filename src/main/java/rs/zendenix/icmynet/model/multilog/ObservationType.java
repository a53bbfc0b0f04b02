package rs.zendenix.icmynet.model.multilog;

/**
 * Kinds of configuration change that observers of the ServiceController are notified of.
 */
public enum ObservationType {
	SYSLOG_PORT, SYSLOG_FILTER, SYSLOG_CLEANUP, TRAP_PORT, TRAP_FILTER, TRAP_CLEANUP
}
