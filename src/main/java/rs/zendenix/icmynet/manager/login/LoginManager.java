/*
 * Declares only the hook that gives a login manager its EntityManager.
 */
package rs.zendenix.icmynet.manager.login;

import javax.persistence.EntityManager;

public interface LoginManager {

	void setEm(EntityManager em);
}
