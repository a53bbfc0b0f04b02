package rs.zendenix.icmynet.multilog.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.junit.Test;

import rs.zendenix.icmynet.model.multilog.SyslogMessage;

/**
 * The PRI rules of syslog reception.
 */
public class SyslogProcessorTest {

	private static SyslogMessage parse(String text) throws Exception {
		byte[] data = text.getBytes("UTF-8");
		return SyslogProcessor.getInstance().createSyslogMessageFromPacket(new DatagramPacket(data, data.length, InetAddress.getByName("10.1.2.3"), 514));
	}

	@Test
	public void priGivesSeverityAndFacilityAndOnlyOneTrailingNulIsDropped() throws Exception {
		// 165 is facility 20 times 8 plus severity 5; of the two trailing NULs only one is
		// removed.
		SyslogMessage message = parse("<165>link up\0\0");
		assertEquals(Integer.valueOf(5), message.getSeverity());
		assertEquals(Integer.valueOf(20), message.getFacility());
		assertEquals("link up\0", message.getMessage());
		assertEquals("10.1.2.3", message.getExporterAddress().toString());

		// No PRI, an empty PRI, or a PRI with no text gives null.
		assertNull(parse("link up"));
		assertNull(parse("<>link up"));
		assertNull(parse("<3>"));
	}
}
