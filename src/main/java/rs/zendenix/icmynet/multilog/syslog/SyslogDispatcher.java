/*
 * Takes Syslog packets from the PacketBuffer it shares with the collector and has the
 * SyslogProcessor singleton parse and process each one, on its own thread. It registers with that
 * processor as a client for the whole loop, so the processor can ask it for performance figures,
 * which come from the same buffer.
 */
package rs.zendenix.icmynet.multilog.syslog;

import java.net.DatagramPacket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.model.multilog.SyslogMessage;

public class SyslogDispatcher extends Thread implements SyslogProcessorClient {

	// logger
	static Logger logger = LogManager.getLogger(SyslogDispatcher.class);

	private PacketBuffer packetBuffer;

	// run flag
	private volatile boolean run = true;

	public SyslogDispatcher(PacketBuffer buffer) {
		super(SyslogDispatcher.class.getSimpleName());
		this.packetBuffer = buffer;
	}

	public boolean isRunning() {
		return run;
	}

	public void setRunning(boolean running) {
		this.run = running;
	}

	public void run() {
		SyslogProcessor processor = SyslogProcessor.getInstance();

		try {
			logger.info("Starting Syslog processor");
			// register as client of SyslogProcessor to receive performance data
			processor.registerClient(this);

			// Only setRunning(false) ends this loop: an interrupt or a failed packet is logged and
			// the loop carries on.
			while (run) {
				try {
					DatagramPacket packet = (DatagramPacket) packetBuffer.getPacket();
					if (packet != null) {
						SyslogMessage message = processor.processPacket(packet);

						// pass parsed Syslog message to processor
						processor.processSyslogMessage(message);
					}
				} catch (InterruptedException e) {
					logger.error("Syslog processor interrupted", e);
				} catch (Exception e) {
					// One packet that fails to process must not end the dispatcher.
					logger.error("Error processing Syslog packet", e);
				}
			}
		} catch (Exception e) {
			logger.error("Error in Syslog processor", e);
		} finally {
			// Runs however the loop ends, so the processor never keeps a stopped dispatcher as a
			// client.
			processor.unregisterClient(this);
			logger.info("Syslog processor stopping");
		}
	}

	@Override
	public PerformanceData getPerformance() {
		long[] data = packetBuffer.getPerformanceData();
		// The first two entries of the buffer's array become the PerformanceData arguments, in
		// that order.
		return new PerformanceData(data[0], data[1]);
	}

}
