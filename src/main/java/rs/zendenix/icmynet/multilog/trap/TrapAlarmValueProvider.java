/*
 * Resolves the field keys used in trap alarm criteria to values of an SNMP trap message, through
 * one eagerly created instance shared via getInstance.
 */
package rs.zendenix.icmynet.multilog.trap;

import rs.zendenix.icmynet.model.filter.provider.AbstractValueProvider;
import rs.zendenix.icmynet.model.multilog.SnmpTrapMessage;
import rs.zendenix.icmynet.multilog.filter.MultilogFieldKeys;

/**
 * ValueProvider for SNMP trap alarm conditions
 */
public class TrapAlarmValueProvider extends AbstractValueProvider<String, SnmpTrapMessage> {

    private static TrapAlarmValueProvider instance = new TrapAlarmValueProvider();

    private TrapAlarmValueProvider() {
    }

    public static TrapAlarmValueProvider getInstance() {
        return instance;
    }

    @Override
    public Object getValue(SnmpTrapMessage resource, String key) {
        if (MultilogFieldKeys.SRC_IP.name().equals(key)) {
            return resource.getExporterAddress();
        }
        if (MultilogFieldKeys.TRAP_OID.name().equals(key)) {
            return resource.getTrapOid();
        }
        if (MultilogFieldKeys.VAR_BINDINGS.name().equals(key)) {
            return resource.getVariableBindingString();
        }
        return null;
    }

}
