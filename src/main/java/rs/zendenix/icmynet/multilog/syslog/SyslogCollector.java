package rs.zendenix.icmynet.multilog.syslog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.multilog.ConfigurationPropertyDefaults;
import rs.zendenix.icmynet.model.multilog.ObservationType;
import rs.zendenix.icmynet.multilog.ServiceController;
import rs.zendenix.icmynet.multilog.configuration.MultilogConfigurationObserver;
import rs.zendenix.icmynet.multilog.configuration.MultilogConfigurationUpdateException;

/**
 * Receives Syslog UDP packets and queues them; a port change is applied by swapping in a socket
 * prepared by configurationUpdate.
 */
public class SyslogCollector extends Thread implements MultilogConfigurationObserver {

	private static Logger logger = LogManager.getLogger(SyslogCollector.class);

	private static final int SOCKET_TIMEOUT_IN_SECONDS = 5;

	// Buffer used to queue Syslog packets for archiving and processing
	private PacketBuffer packetBuffer;

	// port number 
	private int port = (Integer) ConfigurationPropertyDefaults.SYSLOG_PORT.getValue();

	// configuration change and run flags
	private volatile boolean configure = false;
	// Volatile, so the receive loop sees a stop request from another thread.
	private volatile boolean run = true;

	// new socket for listening on new port if port changed
	private DatagramSocket newSocket;

	// lock used for synchronizing configuration management
	private Lock configurationLock;

	public SyslogCollector(PacketBuffer buffer) {
		super("SyslogCollector");
		this.packetBuffer = buffer;

		configurationLock = new ReentrantLock();
		// register configuration observer for this service
		ServiceController.get().registerObserver(this, ObservationType.SYSLOG_PORT);
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isRunning() {
		return run;
	}

	public void setRunning(boolean running) {
		this.run = running;
	}

	@Override
	public void run() {
		DatagramSocket socket = null;
		try {
			loadServiceParameters();
			logger.info("Starting Syslog collector on port " + port);

			socket = createSocket();
			// display real receive buffer size
			logger.debug("System receive buffer size " + socket.getReceiveBufferSize() + " bytes");

			while (run) {

				// Checked without the lock first to avoid locking on every packet; rechecked under
				// the lock because the flag can change between checks.
				if (configure) {
					try {
						// first check if new port is given register socket on new port
						configurationLock.lock();
						if (configure) {
							if (socket != null) {
								socket.close();
							}
							// set new socket if there is one
							socket = newSocket;
							newSocket = null;
						}
					} finally {
						// Cleared in finally so a failed swap does not retry on every loop
						// iteration.
						configure = false;
						configurationLock.unlock();
					}
				}

				// A fresh buffer per packet is needed because the packet is queued and its data
				// must not be overwritten by the next receive.
				byte[] buffer = new byte[5120];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
					packetBuffer.storePacket(packet);
				} catch (SocketTimeoutException ex) {
					// read timeout expired - just try listening for packets again if collector is
					// still running
					if (run) {
						continue;
					}
					break;
				}
			}

			logger.info("Stopping Syslog collector");
			socket.close();

		} catch (SocketException e) {
			logger.fatal("Cannot create socket - " + e.getMessage(), e);
		} catch (IOException e) {
			logger.error("IOException while listening on socket - " + e.getMessage(), e);
		} catch (Exception e) {
			logger.fatal("Uncaught exception - " + e.getMessage(), e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	public DatagramSocket createSocket() throws SocketException {
		// create socket and set read timeout to specified interval
		// by default socket.receive() blocks until data is available
		// and we must set timeout in order to check run status
		// timeout will wake up recieve() method and throw
		// SocketTimeoutException after timeout expires
		DatagramSocket socket = new DatagramSocket(this.port);
		// The timeout lets receive() return every 5 seconds so the run flag is rechecked.
		socket.setSoTimeout(SOCKET_TIMEOUT_IN_SECONDS * 1000);
		// A 5 MB receive buffer absorbs bursts; the OS may grant a different size, which is why
		// the real value is logged.
		socket.setReceiveBufferSize(5 * 1024 * 1024);
		return socket;
	}

	@Override
	public void configurationUpdate(ObservationType type) throws MultilogConfigurationUpdateException {
		if (type == ObservationType.SYSLOG_PORT) {
			// Holding the lock keeps the receive thread from swapping sockets while port and
			// newSocket are being changed.
			configurationLock.lock();
			int oldPort = port;
			try {
				// load port number
				logger.info("Updating Syslog collector configuration");
				loadServiceParameters();

				if (oldPort != port) {
					// if new port then try to create socket on new port and set configure  flag;
					// a socket still pending from an earlier change is replaced, so it is closed
					if (newSocket != null) {
						newSocket.close();
					}
					newSocket = createSocket();
					configure = true;
					logger.info("Syslog collector listening on port " + port);
				} else {
					// port did not change - don't configure
					configure = false;
					logger.info("Syslog collector already listening on port " + port);
				}
			} catch (Exception e) {
				logger.error("Error: Cannot create socket on port " + port);

				String errorMessage = "NetVizura can not use port " + port
						+ " (busy, or access denied). Check your server for port availability.";

				// reset to old port
				port = oldPort;
				newSocket = null;
				configure = false;

				logger.error("Error updating collector configuration. " + getClass().getSimpleName()
						+ " still listening on port " + oldPort, e);
				throw new MultilogConfigurationUpdateException(errorMessage, getClass(), type);
			} finally {
				configurationLock.unlock();
			}

		}
	}

	/**
	 * Resets port to its default before reading the stored port; if reading fails the default
	 * stays. The run flag is left alone, so a stop request is not undone.
	 */
	private void loadServiceParameters() {
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();

		port = (Integer) ConfigurationPropertyDefaults.SYSLOG_PORT.getValue();

		// load syslog port from DB 
		try {
			SystemPropertiesManager mngr = new SystemPropertiesManagerImpl();
			mngr.setEm(em);
			port = mngr.getIntegerProperty("eventlog",
					ConfigurationPropertyDefaults.SYSLOG_PORT.name());
		} catch (Exception e) {
			logger.error("Error while loading SYSLOG service parameters, defaults will be used", e);
		} finally {
			em.close();
		}
	}
}
