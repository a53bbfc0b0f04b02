package rs.zendenix.icmynet.manager;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;

/**
 * The modules of the database by tag, loaded once when the class is first used.
 */
public class ModuleUtils {

	/**
	 * Filled during class initialization. A database failure here leaves the class unusable, and
	 * later changes to modules are not seen.
	 */
	public static final Map<String, Object> moduleMap = loadModules();

	private static Map<String, Object> loadModules() {
		Map<String, Object> modules = new HashMap<String, Object>();
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		try {
			for (ModuleIdentificator module : em.createQuery("SELECT m FROM ModuleIdentificator m", ModuleIdentificator.class).getResultList()) {
				// With duplicate tags, the last module read wins.
				modules.put(module.getTag(), module);
			}
		} finally {
			em.close();
		}
		return modules;
	}
}
