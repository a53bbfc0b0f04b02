/*
 * Deletes old SNMP trap rows so the trap tables stay within an age limit and a size limit read
 * from eventlog system properties. executeJob loads both limits, derives a cutoff time from each
 * one that applies, keeps the later one, deletes trap_message rows up to it and vacuums both trap
 * tables. A missing property falls back to its default. A non-positive or unloadable limit
 * disables its check, and if neither limit yields a cutoff, nothing is deleted. Errors are only
 * logged.
 */
package rs.zendenix.icmynet.multilog.trap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.PostgreSQLUtils;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.multilog.ConfigurationPropertyDefaults;

public class TrapCleanup extends ConnectionJob {

    private static Logger logger = LogManager.getLogger(TrapCleanup.class);

    /**
     * Milliseconds per day; the long literals keep DAY * daysToKeep in long arithmetic.
     */
    private static final long DAY = 1000l * 60l * 60l * 24l;
    /**
     * Bytes in a gibibyte; the configured size is multiplied by this before comparison with the
     * summed table sizes.
     */
    private static final long GB = 1024l * 1024l * 1024l;

    private Integer daysToKeep;
    private Double databaseSize;

    public void executeJob(JobExecutionContext context) {
        try {

            getCleanupProperties();

            // Zero means no cutoff found yet; any positive value triggers the delete at the end.
            long cutoff = 0;
            if (daysToKeep != null && daysToKeep > 0) {
                // For example, 30 days keeps rows newer than now minus 2,592,000,000 ms.
                long limit = System.currentTimeMillis() - DAY * daysToKeep;
                PreparedStatement oldest = connection.prepareStatement("SELECT time FROM multilog.trap_message ORDER BY time ASC LIMIT 1;");
                ResultSet oldestRS = oldest.executeQuery();
                // An empty table, or an oldest row already inside the limit, leaves the cutoff
                // unset.
                if (oldestRS.next()) {
                    long oldestTime = oldestRS.getTimestamp(1).getTime();
                    if (oldestTime < limit) {
                        cutoff = limit;
                        logger.debug("Obsolete: should delete data older than " + new Date(cutoff));
                    }
                }
                oldestRS.close();
                oldest.close();
            }
            if (databaseSize != null && databaseSize > 0) {
                // Both tables count toward the size limit, but only trap_message's row count
                // drives the estimate of rows to remove.
                double actualSize = PostgreSQLUtils.getTableSize("multilog.trap_message") + PostgreSQLUtils.getTableSize("multilog.trap_variable");
                double allowedSize = GB * databaseSize;
                if (actualSize > allowedSize) {
                    long count = 0;
                    PreparedStatement getCount = connection.prepareStatement("SELECT COUNT(id) FROM multilog.trap_message;");
                    ResultSet countRS = getCount.executeQuery();
                    if (countRS.next()) {
                        count = countRS.getLong(1);
                    }
                    countRS.close();
                    getCount.close();
                    // delete enough rows to shrink down to 90% of the allowed size
                    double toDelete = count * ((actualSize - 0.9 * allowedSize) / actualSize);
                    // Worked example: limit 1 GB, actual 1.2 GB and 1,200,000 rows give toDelete =
                    // 1,200,000 × 0.3 / 1.2 = 300,000. The offset of 299,999 then picks the time
                    // of the 300,000th oldest row.
                    PreparedStatement oldest = connection.prepareStatement("SELECT time FROM multilog.trap_message ORDER BY time ASC LIMIT 1 OFFSET ?;");
                    // The offset is zero-based, so minus one selects the time of the last row to
                    // delete; at least the oldest row goes.
                    oldest.setLong(1, Math.max(Math.round(toDelete) - 1, 0));
                    ResultSet oldestRS = oldest.executeQuery();
                    if (oldestRS.next()) {
                        long oldestTime = oldestRS.getTimestamp(1).getTime();
                        logger.debug("Oversized: should delete data older than " + new Date(oldestTime));
                        // The later cutoff wins, so one delete satisfies both the age limit and
                        // the size limit.
                        if (cutoff == 0 || cutoff < oldestTime) {
                            cutoff = oldestTime;
                        }
                    }
                    oldestRS.close();
                    oldest.close();
                }
            }
            if (cutoff > 0) {
                logger.debug("Deleting data older than " + new Date(cutoff));
                deleteDataBefore(cutoff);
            }
        } catch (Exception e) {
            logger.error("SNMP trap cleanup error", e);
        }
    }

    /**
     * Deletes with <=, so rows sharing the cutoff timestamp also go; only trap_message is deleted
     * here, and both tables are then vacuumed and analyzed. PostgreSQL refuses VACUUM inside a
     * transaction block, so this needs the connection in autocommit mode.
     */
    private void deleteDataBefore(long time) throws SQLException {

        PreparedStatement deleteOlderThan = connection.prepareStatement("DELETE FROM multilog.trap_message WHERE time <= ?;");
        deleteOlderThan.setTimestamp(1, new Timestamp(time));
        deleteOlderThan.executeUpdate();
        deleteOlderThan.close();

        PreparedStatement vacuumStatement = connection.prepareStatement("VACUUM ANALYZE multilog.trap_message;");
        vacuumStatement.executeUpdate();
        vacuumStatement.close();

        vacuumStatement = connection.prepareStatement("VACUUM ANALYZE multilog.trap_variable;");
        vacuumStatement.executeUpdate();
        vacuumStatement.close();

    }

    private void getCleanupProperties() {

        // Reset first so a failed load leaves both limits null, which makes executeJob skip both
        // checks rather than reuse the previous run's values.
        daysToKeep = null;
        databaseSize = null;

        EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
        try {
            SystemPropertiesManager properties = new SystemPropertiesManagerImpl();
            properties.setEm(em);
            // Read under the "eventlog" module; a null result falls back to the enum default.
            daysToKeep = properties.getIntegerProperty("eventlog", ConfigurationPropertyDefaults.TRAP_DAYS_TO_KEEP.name());
            if (daysToKeep == null) {
                daysToKeep = (Integer) ConfigurationPropertyDefaults.TRAP_DAYS_TO_KEEP.getValue();
            }
            databaseSize = properties.getDoubleProperty("eventlog", ConfigurationPropertyDefaults.TRAP_DATABASE_SIZE.name());
            if (databaseSize == null) {
                databaseSize = (Double) ConfigurationPropertyDefaults.TRAP_DATABASE_SIZE.getValue();
            }
        } catch (Exception e) {
            logger.error("Error loading SNMP trap cleanup parameters", e);
        } finally {
            em.close();
        }
    }
}
