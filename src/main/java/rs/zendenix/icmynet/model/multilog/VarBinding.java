package rs.zendenix.icmynet.model.multilog;

/**
 * One variable binding of a trap: the OID and its value as text.
 */
public class VarBinding {

	/**
	 * Rendered as "oid = value" by SnmpTrapMessage.getVariableBindingString.
	 */
	private String oid;
	private String value;
	private SnmpTrapMessage owner;

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setOwner(SnmpTrapMessage owner) {
		this.owner = owner;
	}
}
