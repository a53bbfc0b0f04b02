/*
 * Reads settings from the system_property table with a native query on the EntityManager given by
 * setEm, which must be called before any getter. The numeric getters parse the text value.
 */
package rs.zendenix.icmynet.manager.common;

import java.util.List;

import javax.persistence.EntityManager;

public class SystemPropertiesManagerImpl implements SystemPropertiesManager {

	private EntityManager em;

	@Override
	public void setEm(EntityManager em) {
		this.em = em;
	}

	@Override
	public String getTextProperty(String module, String name) {
		List<?> values = em.createNativeQuery("SELECT value FROM system_property WHERE module = ?1 AND name = ?2")
				.setParameter(1, module).setParameter(2, name).getResultList();
		// When several rows match, the first is returned; the query sets no order.
		return values.isEmpty() ? null : (String) values.get(0);
	}

	@Override
	public Integer getIntegerProperty(String module, String name) {
		String value = getTextProperty(module, name);
		// The value is trimmed, so " 25 " gives 25. Non-numeric text throws NumberFormatException.
		return value == null ? null : Integer.valueOf(value.trim());
	}

	@Override
	public Double getDoubleProperty(String module, String name) {
		String value = getTextProperty(module, name);
		return value == null ? null : Double.valueOf(value.trim());
	}
}
