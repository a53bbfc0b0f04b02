package rs.zendenix.icmynet.manager.event.resolver;

/**
 * Reads a field of an event source description made of FIELD=value pairs separated by ';'.
 */
public class AlarmSourceDescriptionParser {

	public enum TopLevelField {
		SCOPE_ID
	}

	/**
	 * @return the value of the field, or null when the description does not hold it
	 */
	public static String parse(TopLevelField field, String description) {
		if (description != null) {
			for (String pair : description.split(";")) {
				// Matching the name together with '=' skips fields that only begin with it. E.g.
				// "SCOPE_ID=7;X=1" gives "7". Values cannot contain ';'.
				if (pair.startsWith(field.name() + "=")) {
					return pair.substring(field.name().length() + 1);
				}
			}
		}
		return null;
	}
}
