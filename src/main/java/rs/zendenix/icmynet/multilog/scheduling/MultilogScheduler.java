package rs.zendenix.icmynet.multilog.scheduling;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The one Quartz scheduler of the service, started on first use; after shutdown the next get()
 * starts a new one.
 */
public class MultilogScheduler {

	private static MultilogScheduler instance;

	private final Scheduler scheduler;

	private MultilogScheduler() throws SchedulerException {
		scheduler = StdSchedulerFactory.getDefaultScheduler();
		scheduler.start();
	}

	public static synchronized MultilogScheduler get() throws SchedulerException {
		if (instance == null) {
			instance = new MultilogScheduler();
		}
		return instance;
	}

	public Scheduler scheduler() {
		return scheduler;
	}

	public void shutdown() throws SchedulerException {
		synchronized (MultilogScheduler.class) {
			instance = null;
		}
		scheduler.shutdown(true);
	}
}
