/*
 * Reports whether the JVM runs on Windows, judging by os.name.
 */
package rs.zendenix.icmynet.manager;

public class SystemUtils {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
