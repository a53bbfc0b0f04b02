/*
 * Stores the EntityManager passed to setEm; no other operation is defined here.
 */
package rs.zendenix.icmynet.manager.login;

import javax.persistence.EntityManager;

public class LoginManagerImpl implements LoginManager {

	private EntityManager em;

	@Override
	public void setEm(EntityManager em) {
		this.em = em;
	}
}
