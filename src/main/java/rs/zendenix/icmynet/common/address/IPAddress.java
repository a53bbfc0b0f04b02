package rs.zendenix.icmynet.common.address;

import java.net.InetAddress;

/**
 * An IPv4 or IPv6 address; toString() gives the plain address, e.g. 192.168.1.10.
 */
public class IPAddress {

	private final InetAddress address;

	/**
	 * Package-private, so addresses are made through IPAddressFactory.
	 */
	IPAddress(InetAddress address) {
		this.address = address;
	}

	/**
	 * Two instances are equal when their InetAddress values are equal, and hashCode follows the
	 * same value.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof IPAddress && address.equals(((IPAddress) other).address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

	@Override
	public String toString() {
		return address.getHostAddress();
	}
}
