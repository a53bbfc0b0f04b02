package rs.zendenix.icmynet.multilog.partition;

import java.text.ParseException;
import java.util.Calendar;

/**
 * A weekly syslog partition, known by its table suffix; partitions sort by start date.
 */
public class Partition implements Comparable<Partition> {

	private final String suffix;
	private final Calendar date = Calendar.getInstance();

	/**
	 * Throws ParseException for a suffix that is not a valid yyyyMMdd day, since parsing is
	 * strict.
	 */
	public Partition(String suffix) throws ParseException {
		this.suffix = suffix;
		date.setTime(PartitionDateFormat.parseSuffix(suffix));
	}

	public Calendar getDate() {
		return date;
	}

	public String getSuffix() {
		return suffix;
	}

	@Override
	public int compareTo(Partition other) {
		// Ordered by start date, not by suffix text; getDate returns the live Calendar, so
		// changing it changes the order.
		return date.compareTo(other.date);
	}
}
