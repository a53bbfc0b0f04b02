/*
 * Owns the UDP socket and SNMP4J session that deliver traps to a TrapCollector. tryToSetUpSnmp
 * binds the current port and registers the collector as command responder, and tearDownSnmp stops
 * the threads and closes the transport and session. The port has to be set before setup, and the
 * collector builds a new listener to move to another port.
 */
package rs.zendenix.icmynet.multilog.trap;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

import rs.zendenix.icmynet.model.multilog.ConfigurationPropertyDefaults;

public class TrapListener {

	private static Logger logger = LogManager.getLogger(TrapListener.class);	
	
	/**
	 * Default port used until setPort is called.
	 */
	private int port=(Integer) ConfigurationPropertyDefaults.TRAP_PORT.getValue();	
	private MultiThreadedMessageDispatcher dispatcher;
	private TransportMapping<UdpAddress> transport;
	private Snmp snmp;
	private ThreadPool threads;
	private boolean snmpListening=false;
	
	void tryToSetUpSnmp(TrapCollector trapCollector) throws IOException {
		
		logger.debug("Starting SNMP trap listener on port "+port);

		// System part
		transport = new DefaultUdpTransportMapping(new UdpAddress(port));
		// Three worker threads dispatch incoming PDUs, so the collector's processPdu can be
		// entered concurrently.
		threads = ThreadPool.create("TrapThreadPool", 3);
		dispatcher = new MultiThreadedMessageDispatcher(threads, new MessageDispatcherImpl());
		snmp = new Snmp(dispatcher, transport);

		// Register the message processing models
		snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
		snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
		// v1, v2c and v3 models are all registered, so traps of each version are decoded.
		snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3());

		// Register the user based security model with a local engine ID
		USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
		SecurityModels.getInstance().addSecurityModel(usm);

		// Add us to the snmp events
		snmp.addCommandResponder(trapCollector);

		// Start listening
		snmp.listen();
		
		// Set only after listen returns, so a failed bind leaves it false and the port can still
		// be changed.
		snmpListening=true;

		logger.info("Listening for SNMP traps on port " + port);
	}

	/**
	 * Stops the SNMP trap listener
	 */
	void tearDownSnmp() {

		logger.debug("Stopping SNMP trap listener");

		// Stop processing threads
		if (threads != null) {
			// Null checks let teardown run on a listener whose setup stopped partway.
			threads.stop();
		}

		try {
			if (transport != null) {
				dispatcher.removeTransportMapping(transport);
				transport.close();
			}

			if (snmp != null) {
				snmp.close();
				// The flag is cleared only when closing gets this far without an IOException.
				snmpListening=false;
			}
		} catch (IOException e) {
			logger.error("Error stopping SNMP trap listener", e);
		}
	}

	public boolean isSnmpListening() {
		return snmpListening;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port=port;
	}
	
}
