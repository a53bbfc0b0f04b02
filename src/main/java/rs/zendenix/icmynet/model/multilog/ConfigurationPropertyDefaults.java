package rs.zendenix.icmynet.model.multilog;

/**
 * Names of the "eventlog" settings with the values used when a setting is not stored. Cleanup
 * intervals are in thousands of messages, sizes in GB.
 */
public enum ConfigurationPropertyDefaults {
	SYSLOG_PORT(514),
	/**
	 * The interval is in thousands of messages, so 100 means 100,000; a stored 7 gives a cleanup
	 * trigger of 7000.
	 */
	SYSLOG_CLEANUP_INTERVAL(100),
	SYSLOG_DAYS_TO_KEEP(30),
	SYSLOG_DATABASE_SIZE(10.0),
	TRAP_PORT(162),
	TRAP_CLEANUP_INTERVAL(10),
	TRAP_DAYS_TO_KEEP(30),
	TRAP_DATABASE_SIZE(5.0),
	// a blank REMOTE_IP means Elasticsearch on localhost:9200
	REMOTE_IP(""),
	REMOTE_PORT(""),
	REMOTE_USERNAME(""),
	REMOTE_PASSWORD("");

	private final Object value;

	/**
	 * Entries hold an Integer, a Double or a String, so callers must cast according to the entry.
	 */
	ConfigurationPropertyDefaults(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
