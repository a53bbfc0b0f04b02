/*
 * Writes alarm events to the event table in JDBC batches over a connection supplied by the caller,
 * and reads or merges events through the JPA EntityManager set by setEm. An insert hands back the
 * generated ids, so the same Event objects can later be ended by batchUpdateEventList, which
 * matches rows on id and module. An event counts as active while its end_time is null; both the
 * insert and the active-event query rely on that.
 */
package rs.zendenix.icmynet.manager.event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import rs.zendenix.icmynet.model.event.Event;
import rs.zendenix.icmynet.model.login.module.ModuleIdentificator;

public class EventManagerImpl implements EventManager {

	private EntityManager em;

	@Override
	public void setEm(EntityManager em) {
		this.em = em;
	}

	@Override
	public void batchInsertEventList(Connection connection, Long moduleId, List<Event> events, boolean active) throws SQLException {
		// An empty list returns before any statement is prepared.
		if (events.isEmpty()) {
			return;
		}
		// The column array asks the driver to return the generated id column after the batch runs.
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO event(module_id, level, category, source_ip, "
				+ "source_description, activator_description, activator_condition, triggering_values, start_message, "
				+ "start_time, end_time, count) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", new String[] { "id" })) {
			for (Event event : events) {
				statement.setLong(1, moduleId);
				// setObject writes SQL NULL for a null level. setInt would fail when unboxing
				// null.
				statement.setObject(2, event.getLevel());
				statement.setString(3, event.getCategory());
				// The address is stored in its text form, and a missing address stays NULL.
				statement.setString(4, event.getSourceIP() == null ? null : event.getSourceIP().toString());
				statement.setString(5, event.getSourceDescription());
				statement.setString(6, event.getActivatorDescription());
				statement.setString(7, event.getActivatorCondition());
				statement.setString(8, event.getTriggeringValues());
				statement.setString(9, event.getStartMessage());
				statement.setTimestamp(10, timestamp(event.getStartTime()));
				// For active events the end time is forced to NULL even if one is set, so the row
				// stays active.
				statement.setTimestamp(11, active ? null : timestamp(event.getEndTime()));
				statement.setObject(12, event.getCount());
				statement.addBatch();
			}
			statement.executeBatch();
			ResultSet ids = statement.getGeneratedKeys();
			// Keys are matched to events by position: the nth key goes to the nth event of the
			// list.
			for (Event event : events) {
				ids.next();
				event.setId(ids.getLong(1));
			}
		}
	}

	@Override
	public void batchUpdateEventList(Connection connection, Long moduleId, List<Event> events) throws SQLException {
		if (events.isEmpty()) {
			return;
		}
		try (PreparedStatement statement = connection
				.prepareStatement("UPDATE event SET end_time = ?, end_message = ?, count = ? WHERE id = ? AND module_id = ?")) {
			for (Event event : events) {
				statement.setTimestamp(1, timestamp(event.getEndTime()));
				statement.setString(2, event.getEndMessage());
				statement.setObject(3, event.getCount());
				// The event needs the id set by batchInsertEventList; a null id throws
				// NullPointerException when unboxed.
				statement.setLong(4, event.getId());
				statement.setLong(5, moduleId);
				statement.addBatch();
			}
			statement.executeBatch();
		}
	}

	private static Timestamp timestamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	@Override
	public List<Event> findAllActiveEventsForModule(ModuleIdentificator module) {
		// Active means no end time, matching how active events are inserted.
		return em.createQuery("SELECT e FROM Event e WHERE e.moduleId = :module AND e.endTime IS NULL", Event.class)
				.setParameter("module", module.getId()).getResultList();
	}

	@Override
	public void saveEvent(Event event) {
		// If merge or commit throws, the finally block rolls back any transaction that is still
		// open. merge returns a managed copy, so the passed event is not updated with a generated
		// id.
		em.getTransaction().begin();
		try {
			em.merge(event);
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
		}
	}
}
