/*
 * Quartz job, never run concurrently, that persists per severity and exporter counts and the
 * service's performance totals. Every row from one run has the same time. SyslogProcessor fills
 * the job through setSamplesToPersist and setPerformance in its listener just before executeJob
 * runs. saveSamplingState instead calls storeSamples directly without performance. Without an
 * elastic connection, counts go to the database as one JDBC batch over the inherited connection;
 * otherwise they go to the elastic store.
 */
package rs.zendenix.icmynet.multilog.syslog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;
import rs.zendenix.icmynet.model.multilog.SeverityExporterSample;

@DisallowConcurrentExecution
public class SyslogSampler extends ConnectionJob {

	private static Logger logger = LogManager.getLogger(SyslogSampler.class);

	private List<SeverityExporterSample> samples;
	private long taken;
	private long dropped;
	private long obfuscated;
	private long filtered;

	public void setSamplesToPersist(List<SeverityExporterSample> samples) {
		this.samples = samples;
	}

	public void setPerformance(long taken, long dropped, long obfuscated, long filtered) {
		this.taken = taken;
		this.dropped = dropped;
		this.obfuscated = obfuscated;
		this.filtered = filtered;
	}

	@Override
	public void executeJob(JobExecutionContext context) {
		// fire time of the job, truncated to whole seconds
		long storeTime = context.getFireTime().getTime() / 1000;
		storeTime = storeTime * 1000;
		// call function to store the samples
		storeSamples(storeTime, true);
	}

	/**
	 * With no connection or no samples nothing is inserted and only a message is logged. In the
	 * JDBC path the list is cleared in finally whether the insert worked or not, so it is never
	 * written twice. The elastic path leaves the list as is. Performance is written in both paths
	 * when requested.
	 */
	public void storeSamples(long time, boolean withPerformance) {
		if (MultilogElasticConnectionProvider.getInstance().isElastic_base() == false) {
			try {
				if (connection == null || samples == null || samples.isEmpty()) {
					if (connection == null) {
						logger.warn("No connection found, unable to write samples to database");
					} else {
						logger.debug("No sample data to store");
					}
				} else {
					logger.debug("Storing " + samples.size() + " samples");
					try (PreparedStatement statement = connection.prepareStatement(
							"INSERT INTO multilog.severity_exporter_counter(time,severity,exporter,count) VALUES(?,?,?::inet,?);")) {
						for (SeverityExporterSample sample : samples) {
							statement.setTimestamp(1, new Timestamp(time));
							statement.setInt(2, sample.getSeverity());
							statement.setString(3, sample.getExporterAddress().toString());
							statement.setLong(4, sample.getCount());
							statement.addBatch();
						}
						statement.executeBatch();
					}
				}
			} catch (Exception e) {
				logger.error("Could not write samples to database", e);
			} finally {
				if (samples != null) {
					samples.clear();
				}
			}
		} else {
			SyslogElasticWriter.storeElasticSamples(time, samples);
		}
		if (withPerformance) {
			try {
				persistPerformance(time);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Without a connection, the totals are only logged at debug level.
	 */
	private void persistPerformance(long time) throws SQLException {
		if (connection != null) {
			try (PreparedStatement statement = connection
					.prepareStatement("INSERT INTO multilog.syslog_performance(time,taken,dropped,"
							+ "obfuscated,filtered) VALUES (?,?,?,?,?);")) {
				statement.setTimestamp(1, new Timestamp(time));
				statement.setLong(2, taken);
				statement.setLong(3, dropped);
				statement.setLong(4, obfuscated);
				statement.setLong(5, filtered);
				statement.executeUpdate();
			}
		} else {
			logger.debug("*****");
			logger.debug("***** Syslog service performance for " + time + " *****");
			logger.debug("*****\t" + taken + " packets taken from bufffer");
			logger.debug("*****\t" + dropped + " packets dropped from buffer");
			logger.debug("*****\t" + obfuscated + " messages obfuscated");
			logger.debug("*****\t" + filtered + " messages filtered");
			logger.debug("*****");
		}
	}
}
