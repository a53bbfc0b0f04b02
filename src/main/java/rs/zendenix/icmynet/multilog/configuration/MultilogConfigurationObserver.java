package rs.zendenix.icmynet.multilog.configuration;

import rs.zendenix.icmynet.model.multilog.ObservationType;

/**
 * A part of the service that reloads its settings when the ServiceController is told of a change.
 */
public interface MultilogConfigurationObserver {

	/**
	 * Throwing refuses the change, and the observer keeps its old configuration.
	 */
	void configurationUpdate(ObservationType type) throws MultilogConfigurationUpdateException;
}
