package rs.zendenix.icmynet.multilog.configuration;

import rs.zendenix.icmynet.model.multilog.ObservationType;

/**
 * A configuration change that could not be applied; the observer keeps its old configuration.
 */
public class MultilogConfigurationUpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The class that refused and the kind of change; tests use getType to see which reload failed.
	 */
	private final Class<?> source;
	private final ObservationType type;

	public MultilogConfigurationUpdateException(String message, Class<?> source, ObservationType type) {
		super(message);
		this.source = source;
		this.type = type;
	}

	public Class<?> getSource() {
		return source;
	}

	public ObservationType getType() {
		return type;
	}
}
