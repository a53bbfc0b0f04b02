package rs.zendenix.icmynet.common.address;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPAddressFactory {

	/**
	 * Takes the 4 bytes of an IPv4 or the 16 bytes of an IPv6 address.
	 */
	public static IPAddress createAddress(byte[] address) {
		try {
			// getByAddress accepts only 4 or 16 bytes; any other length ends in the unchecked
			// IllegalArgumentException below.
			return new IPAddress(InetAddress.getByAddress(address));
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Not an IP address of " + address.length + " bytes", e);
		}
	}

	/**
	 * Takes an address in its text form, as stored in the database.
	 */
	public static IPAddress createAddress(String address) {
		try {
			// A literal address is parsed without a lookup; the checked exception becomes an
			// IllegalArgumentException.
			return new IPAddress(InetAddress.getByName(address));
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Not an IP address: " + address, e);
		}
	}
}
