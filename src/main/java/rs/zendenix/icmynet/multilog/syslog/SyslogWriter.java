/*
 * Writes a list of syslog messages into weekly partition tables named
 * multilog.syslog_message_<suffix>, batching inserts per table over the inherited connection.
 * Callers hand over the list with setMessagesToPersist before the job runs. executeJob walks the
 * list in order and asks the partition manager for the table suffix of the first message. It keeps
 * one prepared insert statement until a message reaches that partition's end, then executes the
 * batch and prepares a statement for the next partition. SQL and date-parse failures are logged,
 * not rethrown.
 */
package rs.zendenix.icmynet.multilog.syslog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;
import rs.zendenix.icmynet.multilog.partition.PartitionDateFormat;
import rs.zendenix.icmynet.multilog.partition.PartitionManager;

public class SyslogWriter extends ConnectionJob {

    private Logger logger = LogManager.getLogger(SyslogWriter.class);

    private List<SyslogMessage> messages;

    public void setMessagesToPersist(List<SyslogMessage> messages) {
        this.messages = messages;
    }

    public void executeJob(JobExecutionContext context) {

        // A null or empty list ends the run before any statement is prepared, so the final
        // executeBatch below always has a statement to run.
        if (messages == null || messages.isEmpty()) {
        	logger.debug("No messages to write");
        	return;
        }
        
        logger.debug("Writing " + messages.size() + " messages");

        PreparedStatement statement = null;
        String suffix = null;
        Date end = null;
        try {
            for (int i = 0; i < messages.size(); i++) {
                SyslogMessage message = messages.get(i);
                // True only for the first message, since suffix and end stay null until it has
                // been seen.
                if (suffix == null || end == null) {
                    suffix = findPartition(message.getTime());
                    end = getPartitionEnd(suffix);
                    statement = connection.prepareStatement("INSERT INTO multilog.syslog_message_" + suffix + "(time, exporter, severity, facility, message) VALUES (?,?::inet,?,?,?);");
                }
                // message belongs to a later partition: flush and switch tables
                if (!message.getTime().before(end)) {
                    // Only a message at or after the partition end moves writing to a new table; a
                    // message earlier than the current partition's start stays in the current
                    // batch. The pending batch runs before the statement is closed, so rows
                    // already added go to the old table.
                    statement.executeBatch();
                    statement.close();
                    suffix = findPartition(message.getTime());
                    end = getPartitionEnd(suffix);
                    statement = connection.prepareStatement("INSERT INTO multilog.syslog_message_" + suffix + "(time, exporter, severity, facility, message) VALUES (?,?::inet,?,?,?);");
                }
                statement.setTimestamp(1, new Timestamp(message.getTime().getTime()));
                // The address goes in as text and the ?::inet placeholder casts it to the
                // PostgreSQL inet type.
                statement.setString(2, message.getExporterAddress().toString());
                statement.setInt(3, message.getSeverity());
                statement.setInt(4, message.getFacility());
                statement.setString(5, message.getMessage());
                statement.addBatch();
            }
            System.out.println("NON ELASTIC WRITER");
            statement.executeBatch();
            statement.close();
        } catch (SQLException e) {
            logger.error("Could not persist message to database", e);
        } catch (ParseException e) {
            logger.error("Could not parse partition date format", e);
        }
    }

    /**
     * Builds a new PartitionManager on the shared connection for each lookup; the suffix it
     * returns names the target table.
     */
    private String findPartition(Date time) throws SQLException {
        PartitionManager partitions = new PartitionManager(connection);
        return partitions.getPartitionSuffix(time);
    }

    /**
     * The end is seven days after the date parsed from the suffix. A suffix parsing to day D at
     * midnight gives D+7 at midnight, and a message stamped exactly then belongs to the next
     * table.
     */
    private Date getPartitionEnd(String suffix) throws ParseException {
        Calendar partition = Calendar.getInstance();
        partition.setTime(PartitionDateFormat.parseSuffix(suffix));
        partition.add(Calendar.DAY_OF_MONTH, 7);
        return partition.getTime();
    }

}
