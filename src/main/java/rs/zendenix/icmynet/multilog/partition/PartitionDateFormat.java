package rs.zendenix.icmynet.multilog.partition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Partition table suffixes: the start day of the partition as yyyyMMdd.
 */
public class PartitionDateFormat {

	private static final String FORMAT = "yyyyMMdd";

	public static Date parseSuffix(String suffix) throws ParseException {
		// A new format is created on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(FORMAT);
		// Strict parsing makes an impossible day fail instead of rolling into the next month.
		format.setLenient(false);
		return format.parse(suffix);
	}

	public static String getSuffix(Date date) {
		return new SimpleDateFormat(FORMAT).format(date);
	}
}
