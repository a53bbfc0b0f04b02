package rs.zendenix.icmynet.manager.event;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;

public interface EventManager {

	void setEm(EntityManager em);

	/**
	 * Inserts the events of a module over the connection and gives each its generated id. Active
	 * events are stored without an end time.
	 */
	void batchInsertEventList(Connection connection, Long moduleId, List<Event> events, boolean active) throws SQLException;

	/**
	 * Stores the end time, end message and count of events inserted before.
	 */
	void batchUpdateEventList(Connection connection, Long moduleId, List<Event> events) throws SQLException;

	/**
	 * Active means end_time is null, as in Event.
	 */
	List<Event> findAllActiveEventsForModule(ModuleIdentificator module);

	/**
	 * Merges in its own transaction on the entity manager given to setEm.
	 */
	void saveEvent(Event event);
}
