/*
 * Queries event-log alarms, either all of them or those of one type, through an EntityManager set
 * first by setEm.
 */
package rs.zendenix.icmynet.manager.multilog;

import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.multilog.EventlogAlarm;
import rs.zendenix.icmynet.model.multilog.EventlogAlarmType;

public interface MultilogManager {

	void setEm(EntityManager em);

	List<EventlogAlarm> findEventlogAlarmsForType(EventlogAlarmType type);

	List<EventlogAlarm> findAllEventlogAlarms();
}
