package rs.zendenix.icmynet.multilog.configuration;

/**
 * The licence limit on exporters, handed in by the host program through
 * ServiceController.setLimiter. A negative number of allowed exporters means no limit.
 */
public interface MultilogLimiter {

	void refreshLimits();

	/**
	 * Read after refreshLimits; e.g. a limiter returning 5 makes the syslog processor report 5.
	 */
	Integer getAllowedExporters();
}
