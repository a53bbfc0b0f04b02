/*
 * Looks up a named field on a syslog or SNMP trap message and returns its value, sharing one
 * lazily created instance. The key is matched against the names of the field-key constants, and
 * each message type answers only its own set of fields. Anything unmatched yields null.
 */
package rs.zendenix.icmynet.multilog.filter;

import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;
import rs.zendenix.icmynet.model.multilog.SnmpTrapMessage;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;

/**
 * Value provider for multilog resources
 *
 */
public class MultilogValueProvider extends AbstractValueProvider<String, Object> {

	// Singleton 
	private static MultilogValueProvider instance;	
	
	private MultilogValueProvider(){
	}
	
	/**
	 * Get MultilogValueProvider instance
	 * @return instance
	 */
	public static MultilogValueProvider getInstance(){
		// Created on the first call and reused on every call after it.
		if (instance == null) instance = new MultilogValueProvider();
		return instance;
	}	
	
	/**
	 * The key must not be null for syslog or trap resources, since equals is called on it.
	 */
	@Override
	public Object getValue(Object resource, String key) {

		// Syslog message
		if (resource instanceof SyslogMessage){
			
			// severity
			if (key.equals(MultilogFieldKeys.SEVERITY.name())){
				return ((SyslogMessage)resource).getSeverity();
				
			// facility
			} else if (key.equals(MultilogFieldKeys.FACILITY.name())){
				return ((SyslogMessage)resource).getFacility();
				
			// source IP
			} else if (key.equals(MultilogFieldKeys.SRC_IP.name())){
				return ((SyslogMessage)resource).getExporterAddress();
			
			// MESSAGE
			}else if (key.equals(MultilogFieldKeys.MESSAGE.name())){
				return ((SyslogMessage)resource).getMessage();
			}		
		// Trap message	
		}else if (resource instanceof SnmpTrapMessage){
			
			// source IP
			if (key.equals(MultilogFieldKeys.SRC_IP.name())){
				return ((SnmpTrapMessage)resource).getExporterAddress();
				
			// Trap OID
			} else if (key.equals(MultilogFieldKeys.TRAP_OID.name())){
				return ((SnmpTrapMessage)resource).getTrapOid();
				
			// variable bindings
			}else if (key.equals(MultilogFieldKeys.VAR_BINDINGS.name())){
				return ((SnmpTrapMessage)resource).getVariableBindingString();
			}
		}
		
		// Reached for a null or other resource type, or a key the type lacks, e.g. TRAP_OID on a
		// syslog message.
		return null;

	}

}
