package rs.zendenix.icmynet.manager.common;

import javax.persistence.EntityManager;

/**
 * Settings stored per module and name; a setting that is not stored gives null.
 */
public interface SystemPropertiesManager {

	/**
	 * Must be called before any getter; the caller keeps and closes the entity manager.
	 */
	void setEm(EntityManager em);

	String getTextProperty(String module, String name);

	Integer getIntegerProperty(String module, String name);

	Double getDoubleProperty(String module, String name);
}
