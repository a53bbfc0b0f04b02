package rs.zendenix.icmynet.multilog.partition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import rs.zendenix.icmynet.manager.PostgreSQLUtils;

/**
 * PartitionManager class handles table partitioning for SQL database partitioning
 * 
 * 
 */
public class PartitionManager {
	
	/**
	 * Each partition table covers exactly this many days, and new partitions are always started on
	 * a multiple of it from an existing start.
	 */
	private final static int WEEK = 7;
	private Connection connection;
	
	/**
	 * Partition manager constructor
	 * @param connection - Connection to SQL database
	 */
	public PartitionManager(Connection connection){
		this.connection = connection;
	}

	/**
	 * Get partition suffix 
	 * @param time - Time used for getting partition suffix
	 * @return Partition suffix
	 * @throws SQLException 
	 */
	public String getPartitionSuffix(Date time) throws SQLException {

		// Holds all partitions keyed by suffix. Suffixes are deduplicated here, so a suffix is
		// parsed into a Partition only once.
		HashMap<String, Partition> partitions = new HashMap<String, Partition>();

		// Query all syslog message tables
		PreparedStatement statement = connection
				.prepareStatement("SELECT tablename FROM pg_tables WHERE schemaname='multilog' AND tablename LIKE 'syslog_message%';");
		ResultSet tables = statement.executeQuery();

		while (tables.next()) {

			// Get table name
			String table = tables.getString(1);

			// Split table name into its segments; the third one is the partition suffix
			String[] segments = table.split("_");
			// Only names of the form syslog_message_<suffix> give three segments. The master table
			// gives two and is skipped, as is any suffix that itself contains an underscore.
			if (segments.length == 3) {
				String suffix = segments[2];

				// Add suffix to list if it wasn't added yet
				if (!partitions.containsKey(suffix)) {
					// Partition parses the suffix as a date, and a name that does not parse is
					// left out.
					try {
						Partition partition = new Partition(suffix);
						partitions.put(suffix, partition);
					} catch (ParseException e) {
						// just skip bad records
					}
				}
			}
		}
		statement.close();

		// Use existing partitions if there are any, otherwise create a default one
		if (partitions.size() > 0) {

			// Get partition for specified time, if not found create future partitions
			LinkedList<Partition> list = new LinkedList<Partition>(partitions.values());
			// Partitions are sorted, then walked from the last one backwards until one does not
			// start after the given time, or the first one is reached.
			Collections.sort(list);
			Partition last = list.removeLast();
			int relation;
			while ((relation = partitionRelation(last.getDate(), time)) < 0 && !list.isEmpty()) {
				last = list.removeLast();
			}
			
			// Return partition found (if any)
			if (relation == 0) {
					// The time falls in [start, start + 7 days) of an existing partition.
					return last.getSuffix();
			
			// Create new partition for this time
			} else {
				
				// Get the next partition, or the previous one for a time before the first partition
				int step = relation > 0 ? WEEK : -WEEK;
				Calendar virtualPartition = Calendar.getInstance();
				// The time is later than the partition found, or earlier than the first one. Stepping
				// in whole weeks from its start keeps new tables on the same weekly grid. Example:
				// last start 1st, time 20th: 8th is too early, 15th covers it.
				virtualPartition.setTime(last.getDate().getTime());
				virtualPartition.add(Calendar.DATE, step);
				
				// Move to  partition of interest  
				while (partitionRelation(virtualPartition, time) != 0) {
					virtualPartition.add(Calendar.DATE, step);
				}				
				
				// Create new partitions
				return createPartitions(virtualPartition);
			}			
			// No partitions  - create new for this time
		} else {
			// With no partitions the grid is anchored at the given time itself.
			Calendar partition = Calendar.getInstance();
			partition.setTime(time);
			return createPartitions(partition);
		}
	}

	/**
	 * Drop partition older than specified timestamp 
	 * @param time - Time up to which partition are dropped 
	 * @throws SQLException
	 * @throws ParseException
	 */
	public void dropPartitionBefore(long time) throws SQLException, ParseException {
		// Calculate date which is marking older data (all data older than this date will be dropped unless if its cutoff value equals partition cutoff value) 
		Calendar cutoff = Calendar.getInstance();
		cutoff.setTime(new Date(time));
		// A table is dropped only when start <= time - 7 days, i.e. its whole week ends at or
		// before time. Example: start 1st, time 8th: dropped; time 7th: kept.
		cutoff.add(Calendar.DATE, -WEEK);

		String sql = "SELECT tablename FROM pg_tables WHERE schemaname='multilog' AND tablename LIKE 'syslog_message_%'";

		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			ResultSet tables = statement.executeQuery();
			
			// Drop every table which has older date
			while (tables.next()) {
				String table = tables.getString(1);
				String[] segments = table.split("_");
				
				if (segments.length == 3) {
					String suffix = segments[2];
					// Parse and compare date
					Date date = PartitionDateFormat.parseSuffix(suffix);
					// Unlike the other scans, a suffix that does not parse throws ParseException
					// here and stops the remaining drops.
					if (date.compareTo(cutoff.getTime()) <= 0){
						// drop table
						PreparedStatement drop = connection.prepareStatement("DROP TABLE multilog.syslog_message_" + suffix);
						drop.execute();
						drop.close();
					}
				}
			}
		}
	}
	
	/**
	 * Return total syslog data size on disk.
	 */
	public long getSyslogDataSize() throws SQLException {
		long size = 0;

		// Sums the master, every partition and the exporter counter table.
		String sql = "SELECT tablename FROM pg_tables WHERE schemaname='multilog' AND (tablename LIKE 'syslog_message%' OR tablename LIKE 'severity_exporter_counter');";

		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			ResultSet tables = statement.executeQuery();

			while (tables.next()) {
				String table = tables.getString(1);
				size += PostgreSQLUtils.getTableSize("multilog." + table);
			}
			return size;
		}
	}
	
	/**
	 * Compress internal database partitions.
	 * Handles only the first partition in sort order (full vacuum if more than one
	 * partition exists) and the exporter stats table.
	 */
	public void vacuum() throws SQLException {
		// VACUUM cannot run inside a transaction block, so the connection must be in autocommit
		// mode.
		List<Partition> allPartitions = new ArrayList<Partition>();
		String sql = "SELECT tablename FROM pg_tables WHERE schemaname='multilog' AND tablename LIKE 'syslog_message_%';";

		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			ResultSet tables = statement.executeQuery();

			// Collect every partition table
			while (tables.next()) {
				String table = tables.getString(1);
				String[] segments = table.split("_");

				// Parse partition date
				if (segments.length == 3) {
					try {
						allPartitions.add(new Partition(segments[2]));
					} catch (ParseException e) {
						// just skip bad records
					}
				}
			}
			
			Collections.sort(allPartitions);
			if (!allPartitions.isEmpty()) {
				// Only the first partition in sort order is vacuumed. It is FULL when other
				// partitions exist, plain when it is the only one.
				String SQL = "VACUUM " +
							 (allPartitions.size() == 1 ? "ANALYZE" : "FULL ANALYZE") +
							 " multilog.syslog_message_" + allPartitions.get(0).getSuffix();
				PreparedStatement vacuum = connection.prepareStatement(SQL);
				vacuum.executeUpdate();
				vacuum.close();
			}
			
			// Vacuum exporter stats table
			PreparedStatement vacuum = connection.prepareStatement("VACUUM ANALYZE multilog.severity_exporter_counter;");
			vacuum.executeUpdate();
			vacuum.close();
		}
	}

	
	/**
	 * Check partition realation  to provided time
	 * 
	 * @param partition - Start date of partition
	 * @param time - Time to check
	 * @return less han 0 if time is earlier than partition date, 0 if provided time is in partition range and more than 0 if
	 *         provided time is later than partition
	 */
	private int partitionRelation(Calendar partition, Date time) {

		// Set up date for partition
		Calendar start = Calendar.getInstance();
		start.setTime(partition.getTime());
		Calendar end = Calendar.getInstance();
		end.setTime(start.getTime());
		// The range is half-open [start, start + 7 days), so a moment exactly at end belongs to
		// the next partition.
		end.add(Calendar.DATE, WEEK);

		// Set up date from time
		Calendar moment = Calendar.getInstance();
		moment.setTime(time);

		// Check if time is before start date of the partition
		if (moment.before(start)) {
			return -1;

		// Check if time is after end of partition start date of next partition	
		} else if (moment.after(end) || moment.equals(end)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Create partitions for syslog_messages
	 * 
	 * @param start
	 *            - Calendar set to start date of the partition
	 * @return suffix of created partitions
	 * @throws SQLException 
	 */
	private String createPartitions(Calendar start) throws SQLException {
		
		// Get suffix for new partition
		String suffix = PartitionDateFormat.getSuffix(start.getTime());

		// Set up end calendar
		Calendar end = Calendar.getInstance();
		end.setTime(start.getTime());
		end.add(Calendar.DATE, WEEK);

		// Get start and end dates in absolute values
		int startYear = start.get(Calendar.YEAR);
		// Calendar months are zero-based, hence + 1.
		int startMonth = start.get(Calendar.MONTH) + 1;
		int startDay = start.get(Calendar.DAY_OF_MONTH);
		// The end date is taken after rolling the calendar, so a week starting 28 Dec ends 4 Jan
		// of the next year.
		int endYear = end.get(Calendar.YEAR);
		int endMonth = end.get(Calendar.MONTH) + 1;
		int endDay = end.get(Calendar.DAY_OF_MONTH);
		
		// create partition for this epoch ( 1 table)
		String master = "syslog_message";
		String tableName = master + "_" + suffix;

		// create partition tables
		try (PreparedStatement sql = connection.prepareStatement("CREATE TABLE multilog." + tableName + " (" + " CHECK ( time >= DATE '"
				+ startYear + "-" + startMonth + "-" + startDay + "'" + " AND time < DATE '" + endYear + "-" + endMonth + "-"
				+ endDay + "')" + ") INHERITS (multilog." + master + ");")) {
			sql.execute();
		}

		// Indexes are not inherited from the master table in PostgreSQL, so each partition gets
		// its own index on time.
		try (PreparedStatement sql = connection.prepareStatement("CREATE INDEX idx_" + tableName + "_time ON multilog." + tableName + " (time);")) {
			sql.execute();
		}
		
		return suffix;
	}
}
