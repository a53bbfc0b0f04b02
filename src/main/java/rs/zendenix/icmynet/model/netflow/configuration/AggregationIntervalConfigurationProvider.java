/*
 * Reads the netflow aggregation interval from the stored system properties on every call, opening
 * a fresh EntityManager and closing it before returning, so the single shared instance holds no
 * state.
 */
package rs.zendenix.icmynet.model.netflow.configuration;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;

/**
 * The aggregation interval in minutes, the "netflow" setting AGGREGATION_INTERVAL; 5 when unset.
 */
public class AggregationIntervalConfigurationProvider {

	private static final int DEFAULT_INTERVAL = 5;

	private static AggregationIntervalConfigurationProvider instance = new AggregationIntervalConfigurationProvider();

	private AggregationIntervalConfigurationProvider() {
	}

	public static AggregationIntervalConfigurationProvider getInstance() {
		return instance;
	}

	public int getAggregationInterval() {
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		try {
			SystemPropertiesManager mngr = new SystemPropertiesManagerImpl();
			mngr.setEm(em);
			Integer interval = mngr.getIntegerProperty("netflow", "AGGREGATION_INTERVAL");
			// A missing property gives the default, e.g. no stored row yields 5 minutes.
			return interval == null ? DEFAULT_INTERVAL : interval;
		} finally {
			// Closed in finally so the EntityManager is released even when the lookup throws.
			em.close();
		}
	}
}
