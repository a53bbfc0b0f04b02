/*
 * Runs JPQL queries for EventlogAlarm entities on the EntityManager given by setEm, which must be
 * called before either finder.
 */
package rs.zendenix.icmynet.manager.multilog;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.multilog.EventlogAlarm;
import rs.zendenix.icmynet.model.multilog.EventlogAlarmType;

public class MultilogManagerImpl implements MultilogManager {

	private EntityManager em;

	@Override
	public void setEm(EntityManager em) {
		this.em = em;
	}

	@Override
	public List<EventlogAlarm> findEventlogAlarmsForType(EventlogAlarmType type) {
		// Compares the alarmType attribute with the given type. When nothing matches, an empty
		// list comes back, not null.
		return em.createQuery("SELECT a FROM EventlogAlarm a WHERE a.alarmType = :type", EventlogAlarm.class)
				.setParameter("type", type).getResultList();
	}

	@Override
	public List<EventlogAlarm> findAllEventlogAlarms() {
		return em.createQuery("SELECT a FROM EventlogAlarm a", EventlogAlarm.class).getResultList();
	}
}
