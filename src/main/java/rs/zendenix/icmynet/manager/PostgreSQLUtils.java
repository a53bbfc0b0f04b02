/*
 * Runs a PostgreSQL query over a JDBC connection unwrapped from a new EntityManager, closing both
 * after use.
 */
package rs.zendenix.icmynet.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

public class PostgreSQLUtils {

	/**
	 * Size on disk of a table with its indexes and TOAST data, in bytes.
	 */
	public static long getTableSize(String table) throws SQLException {
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		try (Connection connection = em.unwrap(Connection.class);
				PreparedStatement statement = connection.prepareStatement("SELECT pg_total_relation_size(?::regclass);")) {
			statement.setString(1, table);
			ResultSet size = statement.executeQuery();
			size.next();
			return size.getLong(1);
		} finally {
			em.close();
		}
	}
}
