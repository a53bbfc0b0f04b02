/*
 * Runs the event log service as a lazily created singleton that starts and stops a scheduler, a
 * syslog pipeline and an SNMP trap collector. A syslog collector thread and a dispatcher thread
 * share one PacketBuffer. The buffer, collector and dispatcher are replaced or dropped on stop, so
 * a later start gets fresh objects. Configuration observers are kept per ObservationType and
 * called in registration order. stopBoth clears the observers and drops the singleton, so the next
 * get() builds a new controller.
 */
package rs.zendenix.icmynet.multilog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import rs.zendenix.icmynet.model.multilog.ObservationType;
import rs.zendenix.icmynet.multilog.configuration.MultilogConfigurationObserver;
import rs.zendenix.icmynet.multilog.configuration.MultilogConfigurationUpdateException;
import rs.zendenix.icmynet.multilog.configuration.MultilogLimiter;
import rs.zendenix.icmynet.multilog.scheduling.MultilogScheduler;
import rs.zendenix.icmynet.multilog.syslog.PacketBuffer;
import rs.zendenix.icmynet.multilog.syslog.SyslogCollector;
import rs.zendenix.icmynet.multilog.syslog.SyslogDispatcher;
import rs.zendenix.icmynet.multilog.syslog.SyslogProcessor;
import rs.zendenix.icmynet.multilog.trap.TrapCollector;

public class ServiceController {
	
	private static Logger logger = Logger.getLogger(ServiceController.class);

	public static final String MULTILOG_TAG = "eventlog";
	
	private static ServiceController instance;

	// Syslog part
	private boolean syslogRunning = false;
	private PacketBuffer buffer = new PacketBuffer();
	private SyslogCollector syslogCollector;
	private SyslogDispatcher syslogDispatcher;
	private MultilogLimiter limiter;
	
	// SNMP Trap part
	private TrapCollector trapCollector;
	
	private HashMap<ObservationType, List<MultilogConfigurationObserver>> observers;
	
	private ServiceController() {
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ServiceController get() {
		if (instance == null)
			instance = new ServiceController();
		return instance;
	}
	
	/**
	 * Does nothing until setLimiter has supplied a limiter. A negative limit is logged as
	 * unlimited but passed on unchanged.
	 */
	public void refreshLicenseLimits() {
		if(limiter!=null) {
			limiter.refreshLimits();
			Integer exporterLimit = limiter.getAllowedExporters();
			logger.debug("Exporter limit set to: " + (exporterLimit >= 0 ? exporterLimit : "unlimited"));
			SyslogProcessor.getInstance().setAllowedExporters(exporterLimit);
			// The trap collector is null when it failed to start or was stopped.
			if (trapCollector != null)
				trapCollector.setAllowedExporters(exporterLimit);
		}
	}
	
	public MultilogLimiter getLimiter() {
		return limiter;
	}

	public void setLimiter(MultilogLimiter limiter) {
		this.limiter = limiter;
	}

	/**
	 * The map and each per-type list are created on first use. Registering the same observer twice
	 * means it is called twice per notification.
	 */
	public void registerObserver(MultilogConfigurationObserver observer, ObservationType type) {
		if(observers==null)
			this.observers = new HashMap<ObservationType, List<MultilogConfigurationObserver>>();
		List<MultilogConfigurationObserver> typeObservers = this.observers.get(type);
		if(typeObservers==null) {
			typeObservers = new ArrayList<MultilogConfigurationObserver>();
			this.observers.put(type, typeObservers);
		}
		typeObservers.add(observer);
	}

	public void registerObserver(MultilogConfigurationObserver observer, ObservationType... types) {
		for(ObservationType type:types)
			registerObserver(observer, type);
	}

	/**
	 * If an observer throws, the exception leaves this method and the remaining observers for that
	 * type are not called.
	 */
	public void notifyOnConfigurationChange(ObservationType type) throws MultilogConfigurationUpdateException {
		if(observers!=null) {
			List<MultilogConfigurationObserver> typeObservers = observers.get(type);
			if(typeObservers!=null)
				for(MultilogConfigurationObserver observer:typeObservers)
					observer.configurationUpdate(type);
		}
	}
	
	public void startBoth() {
		try {
			// A scheduler failure is only logged, so syslog and trap collection still start.
			MultilogScheduler.get();
		} catch (Exception e) {
			logger.fatal("Error starting Eventlog Scheduler",e);
		}
		startSyslog();
		startTrap();
	}
	
	public void startSyslog() {
		try {
			// The flag prevents a second collector and dispatcher on repeated calls. Both start
			// methods catch their own exceptions, so the flag is set even if one of them failed.
			if(!syslogRunning) {
				startSyslogCollector();
				startSyslogProcessor();
				syslogRunning = true;
			}
		} catch (Exception e) {
			logger.fatal("Error starting Syslog service",e);
		}
	}

	/**
	 * Returns the existing dispatcher if one is present, or null if construction failed.
	 */
	public synchronized SyslogDispatcher startSyslogProcessor() {
		try {
			if(syslogDispatcher == null) {
				syslogDispatcher = new SyslogDispatcher(buffer);
				syslogDispatcher.start();
			}
		} catch (Exception e) {
			logger.fatal("Error starting Syslog processor",e);
		}
		return syslogDispatcher;
	}
	
	public void startSyslogCollector() {
		try {
			// Always creates a new collector with no check of its own; startSyslog's flag is what
			// prevents duplicates.
			syslogCollector = new SyslogCollector(buffer);
			syslogCollector.start();
		} catch (Exception e) {
			logger.fatal("Error starting Syslog collector",e);
		}
	}
	
	public void startTrap() {
		try {
			// If the constructor throws, the field keeps its previous value.
			trapCollector = new TrapCollector();
		} catch (Exception e) {
			logger.fatal("Error starting SNMP Trap service",e);
		}
	}
	
	public void stopBoth() {
		stopSyslog();
		stopTrap();
		try {
			MultilogScheduler.get().shutdown();
		} catch (Exception e) {
			logger.fatal("Error shuting down Eventlog Scheduler",e);
		}
		// Dropping the observers and the instance means a later get() starts with an empty
		// registry.
		if(this.observers!=null)
			this.observers.clear();
		this.observers = null;
		instance = null;
		logger.info("Eventlog ServiceController stopped");
		System.gc();
	}
	
	public void stopSyslog() {
		try {
			if(syslogRunning) {
				// Both running flags are lowered before either thread is interrupted.
				syslogDispatcher.setRunning(false);
				syslogCollector.setRunning(false);
				if(syslogDispatcher.isAlive()) {
					logger.debug("Interrupting SyslogProcessor");
					syslogDispatcher.interrupt();
				}
				syslogDispatcher = null;
				if(syslogCollector.isAlive()) {
					logger.debug("Interrupting SyslogCollector");
					syslogCollector.interrupt();
				}
				syslogCollector = null;
				// A new buffer discards any packets still queued and serves the next start.
				buffer = new PacketBuffer();
				syslogRunning = false;
			}
		} catch (Exception e) {
			logger.fatal("Error stoping Syslog service",e);
		}
	}
	
	public void stopTrap() {
		try{
			if(this.trapCollector!=null) {
				this.trapCollector.stopCollection();
				this.trapCollector = null;
			}
		} catch (Exception e) {
			logger.fatal("Error stoping SNMP Trap service",e);
		}
	}
	
	/**
	 * Starts the scheduler, syslog and trap services on the singleton.
	 */
	public static void main(String[] args) {
		ServiceController.get().startBoth();
	}
}
