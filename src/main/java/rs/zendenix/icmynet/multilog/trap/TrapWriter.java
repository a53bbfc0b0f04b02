/*
 * Quartz job that persists a batch of trap messages, handed to it by TrapCollector.jobToBeExecuted
 * through setMessagesToPersist. For each message it inserts one trap_message row and reads back
 * the generated id. It then inserts the message's variable bindings into trap_variable with that
 * id as owner. All inserts share one transaction, committed only after the last message.
 */
package rs.zendenix.icmynet.multilog.trap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;
import rs.zendenix.icmynet.model.multilog.SnmpTrapMessage;
import rs.zendenix.icmynet.model.multilog.VarBinding;

public class TrapWriter extends ConnectionJob {
	
	private Logger logger = LogManager.getLogger(TrapWriter.class);
	private List<SnmpTrapMessage> messages;
	
	public TrapWriter() {
		
	}
	
	public void setMessagesToPersist(List<SnmpTrapMessage> messages) {
		this.messages = messages;
	}

	@Override
	public void executeJob(JobExecutionContext context) {
		
		// A null or empty list writes nothing, which is the case when a scheduled run finds the
		// buffer empty.
		if (this.messages != null && !(this.messages.isEmpty())) {
			try {
				
				// Disable auto commit
				connection.setAutoCommit(false);
				logger.debug("Writing " + messages.size() + " messages");
				
				// Cycle
				for (int i = 0; i < messages.size(); i++) {
					
					// Get the next message
					SnmpTrapMessage message = messages.get(i);
					
					// Generate base insert
					PreparedStatement statement = connection.prepareStatement("INSERT INTO multilog.trap_message(time,exporter,trap_oid,message,request_id,error_status,error_index,sysup_time) VALUES(?,?,?,?,?,?,?,?) RETURNING id;");
					statement.setTimestamp(1, new Timestamp(message.getTime().getTime()));
					statement.setString(2, message.getExporterAddress().toString());
					statement.setString(3, message.getTrapOid());
					statement.setString(4, message.getMessage());
					
					// Assign snmp v2/v3 stuff
					if (message.getRequestId() != null) {
						statement.setInt(5, message.getRequestId());
					} else {
						statement.setNull(5, java.sql.Types.INTEGER);
					}
					if (message.getErrorStatus() != null) {
						statement.setInt(6, message.getErrorStatus());
					} else {
						statement.setNull(6, java.sql.Types.INTEGER);
					}
					if (message.getErrorIndex() != null) {
						statement.setInt(7, message.getErrorIndex());
					} else {
						statement.setNull(7, java.sql.Types.INTEGER);
					}
					// Sysup time is null for v2/v3 traps with fewer than two bindings, which
					// includes license-notice messages.
					if (message.getSysupTime() != null) {
						statement.setLong(8, message.getSysupTime());
					} else {
						statement.setNull(8, java.sql.Types.INTEGER);
					}
					
					// Execute and retrieve id
					ResultSet inserted = statement.executeQuery();
					// RETURNING id yields a single row holding the new message id.
					if (inserted.next()) {
						
						// Retrieve inserted id
						Integer insertedId = inserted.getInt(1);
						
						// Store varbinds
						List<VarBinding> bindings = message.getVarBindings();
						// Bindings are batched per message; a license-notice message has an empty
						// list, so its batch adds no rows.
						PreparedStatement batch = connection.prepareStatement("INSERT INTO multilog.trap_variable(oid,value,owner_id) VALUES (?,?,?);");
						for (VarBinding binding : bindings) {
							batch.setString(1, binding.getOid());
							batch.setString(2, binding.getValue());
							batch.setInt(3, insertedId);
							batch.addBatch();
						}
						
						// Execute batch and close statement
						batch.executeBatch();
						batch.close();
					}
					
					// Cleanup
					inserted.close();
					statement.close();
				}
								
				// Commit
				connection.commit();
			} 
			
			// Database error
			catch (SQLException e) {
				// The error is logged and the commit is skipped, so this run writes none of its
				// messages.
				logger.error("Could not persist message to database", e);
			}
			
			// Any other error
			catch (Exception e) {
				logger.error("Unexpected exception", e);
			} 			
		}
		else {
			logger.debug("No messages to write");
		}
	}
}
