package rs.zendenix.icmynet.multilog.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import rs.zendenix.icmynet.multilog.TestDatabase;

/**
 * Weekly partitions on one grid, dropped once their week has ended.
 */
public class PartitionManagerTest {

	/**
	 * Calendar months are 0-based, so month 1 is January; clear() zeroes the seconds and
	 * milliseconds that getInstance() would carry from now.
	 */
	private static Date day(int year, int month, int day, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, hour, 0);
		return calendar.getTime();
	}

	private static long partitions() throws Exception {
		return TestDatabase.count("SELECT count(*) FROM pg_tables WHERE schemaname = 'multilog' AND tablename LIKE 'syslog_message_%'");
	}

	@Test
	public void partitionsFollowTheWeeklyGridAndAreDroppedWhenTheirWeekEnded() throws Exception {
		TestDatabase.reset();
		try (Connection connection = TestDatabase.connect()) {
			PartitionManager manager = new PartitionManager(connection);
			// Both the 1st at 10:00 and the 7th at 23:00 fall in the week that starts on the 1st.
			assertEquals("20260101", manager.getPartitionSuffix(day(2026, 1, 1, 10)));
			assertEquals("20260101", manager.getPartitionSuffix(day(2026, 1, 7, 23)));
			// past the newest partition: the week of the grid 1st, 8th, 15th that holds the 20th
			assertEquals("20260115", manager.getPartitionSuffix(day(2026, 1, 20, 0)));
			// before the first partition: the grid steps back to the week that holds the 20th
			assertEquals("20251218", manager.getPartitionSuffix(day(2025, 12, 20, 0)));
			// Only the weeks asked for exist: 20251218, 20260101 and 20260115; the week of the 8th
			// was never needed.
			assertEquals(3, partitions());
			assertEquals(1, TestDatabase.count("SELECT count(*) FROM pg_indexes WHERE indexname = 'idx_syslog_message_20260115_time'"));
			TestDatabase.update("INSERT INTO multilog.syslog_message_20260115(time, exporter, severity, facility, message) "
					+ "VALUES ('2026-01-16 10:00', '10.0.0.1', 3, 1, 'x')");
			assertTrue(manager.getSyslogDataSize() > 0);

			// At 7 January 23:00 only the December week has ended; the week of the 1st runs up to
			// the 8th at 00:00 and goes only with the second call.
			manager.dropPartitionBefore(day(2026, 1, 7, 23).getTime());
			assertEquals(2, partitions());
			manager.dropPartitionBefore(day(2026, 1, 8, 0).getTime());
			assertEquals(1, partitions());
			manager.vacuum();
			// The row put into the 20260115 partition is still read through the parent table.
			assertEquals(1, TestDatabase.count("SELECT count(*) FROM multilog.syslog_message"));
		}
	}
}
