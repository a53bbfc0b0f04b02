/*
 * Quartz job that stores one row of trap counters for each sampling run.
 * TrapCollector.jobToBeExecuted fills the counters through setPerformance before executeJob runs.
 * executeJob then writes them stamped with the fire time truncated to whole seconds.
 */
package rs.zendenix.icmynet.multilog.trap;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;

public class TrapSampler extends ConnectionJob {

	private static Logger logger = LogManager.getLogger(TrapSampler.class);
	private long received;
	private long obfuscated;
	private long filtered;
	
	public TrapSampler() {
	}

	/**
	 * Called by the collector just before execution, with counts covering the period since the
	 * previous sample.
	 */
	public void setPerformance(long received, long obfuscated, long filtered) {
		this.received = received;
		this.obfuscated = obfuscated;
		this.filtered = filtered;
	}

	@Override
	public void executeJob(JobExecutionContext context) {
		
		// Truncate the fire time to whole seconds
		Date fireTime = context.getFireTime();
		// Integer division drops the milliseconds: 123456789 becomes 123456, then 123456000 after
		// the multiplication.
		long storeTime = fireTime.getTime() / 1000;
		storeTime *= 1000;
		persistPerformance(storeTime);
	}
	
	public void persistPerformance(long time) {
		
		// Write to the database
		try {
			// Without a connection the counters are only written to the debug log.
			if (connection != null) {
				
				// Create statement and bind parameters
				try (PreparedStatement statement = connection.prepareStatement("INSERT INTO multilog.trap_performance(time,received,obfuscated,filtered) VALUES (?,?,?,?);")) {
					statement.setTimestamp(1, new Timestamp(time));
					statement.setLong(2, received);
					statement.setLong(3, obfuscated);
					statement.setLong(4, filtered);
					
					// Execute
					statement.executeUpdate();
				}
			}
			
			// Debug logging
			else {	
				logger.debug("*****");
				logger.debug("***** SNMP Trap service performance for " + time + " *****");
				logger.debug("*****\t" + received + " messages received");
				logger.debug("*****\t" + obfuscated + " messages obfuscated");
				logger.debug("*****\t" + filtered + " messages filtered");
				logger.debug("*****");
			}
		}
		
		// Something went wrong
		catch (Exception e) {
			// The failure is logged and the counters are not kept, because the collector has
			// already reset its own.
			logger.error("Could not write performance to database", e);
		}
	}
}
