/*
 * Gives alarm criteria the value of a syslog message field through one shared stateless instance.
 * getValue compares the key with the SEVERITY, FACILITY, SRC_IP and MESSAGE names. SRC_IP reads
 * the exporter address, and any other key gives null.
 */
package rs.zendenix.icmynet.multilog.syslog;

import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;
import rs.zendenix.icmynet.multilog.filter.MultilogFieldKeys;

public class SyslogAlarmValueProvider extends AbstractValueProvider<String, SyslogMessage> {

	private static SyslogAlarmValueProvider instance = new SyslogAlarmValueProvider();
	
	private SyslogAlarmValueProvider(){}
	
	public static SyslogAlarmValueProvider getInstance() {
		
		return instance;
	}
	
	@Override
	public Object getValue(SyslogMessage resource, String key) {
		if (MultilogFieldKeys.SEVERITY.name().equals(key)) {
			return resource.getSeverity();
		}
		if (MultilogFieldKeys.FACILITY.name().equals(key)) {
			return resource.getFacility();
		}
		if (MultilogFieldKeys.SRC_IP.name().equals(key)) {
			return resource.getExporterAddress();
		}
		if (MultilogFieldKeys.MESSAGE.name().equals(key)) {
			return resource.getMessage();
		}
		return null;
	}

}
