package rs.zendenix.icmynet.multilog.syslog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rs.zendenix.icmynet.model.multilog.SyslogMessage;

/**
 * The queue of job 4: it holds up to its capacity and drops what comes past it.
 */
public class SyslogMessageQueueTest {

	@Test
	public void aRaisedCapacityIsFilledAndTheRestDropped() {
		SyslogMessageQueue queue = new SyslogMessageQueue();
		queue.setCapacity(queue.getCapacity() + 1);
		for (int i = 0; i < queue.getCapacity() + 5; i++) {
			queue.storeMessage(new SyslogMessage());
		}
		assertEquals(queue.getCapacity(), queue.getNumberOfElements());
	}
}
