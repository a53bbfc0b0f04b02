package rs.zendenix.icmynet.manager;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Holds the factory of the "multilog" persistence unit. System properties override the unit's
 * settings, e.g. -Djavax.persistence.jdbc.url=... points it at another database.
 */
public class EntityManagerProvider {

	public static final EntityManagerProvider empInstance = new EntityManagerProvider();

	private EntityManagerFactory emf;

	private EntityManagerProvider() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one factory; every later call
	 * returns that same factory.
	 */
	public synchronized EntityManagerFactory getEmf() {
		if (emf == null) {
			emf = Persistence.createEntityManagerFactory("multilog", System.getProperties());
		}
		return emf;
	}
}
