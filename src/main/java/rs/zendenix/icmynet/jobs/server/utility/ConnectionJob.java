package rs.zendenix.icmynet.jobs.server.utility;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.manager.EntityManagerProvider;

/**
 * A job with its own JDBC connection to the service database, open from construction so that a
 * job can also be used outside Quartz. When Quartz runs the job the connection is closed after
 * executeJob.
 */
public abstract class ConnectionJob implements Job {

	private static Logger logger = LogManager.getLogger(ConnectionJob.class);

	protected Connection connection;

	/**
	 * Created with each instance, before the constructor body runs, and closed only by execute.
	 */
	private EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();

	public ConnectionJob() {
		try {
			connection = em.unwrap(Connection.class);
		} catch (Exception e) {
			logger.error("No database connection for " + getClass().getSimpleName(), e);
		}
	}

	public abstract void executeJob(JobExecutionContext context);

	@Override
	public void execute(JobExecutionContext context) {
		try {
			executeJob(context);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				logger.error("Could not close connection", e);
			}
			em.close();
		}
	}
}
