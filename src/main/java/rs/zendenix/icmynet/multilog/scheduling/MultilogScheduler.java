package rs.zendenix.icmynet.multilog.scheduling;

import java.util.ArrayList;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * The one Quartz scheduler of the service, started on first use; after shutdown the next get()
 * starts a new one.
 */
public class MultilogScheduler {

	private static MultilogScheduler instance;

	private final Scheduler scheduler;

	/**
	 * If starting throws, instance stays null and the next get() tries again.
	 */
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

	/**
	 * Deletes the jobs of a group and removes its job listener; after shutdown there is nothing to
	 * remove, and no new scheduler is started for it.
	 */
	public static synchronized void removeGroup(String group, String listenerName) throws SchedulerException {
		if (instance != null) {
			// The key set is copied into a list because deleteJobs takes a List.
			instance.scheduler.deleteJobs(new ArrayList<JobKey>(instance.scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group))));
			instance.scheduler.getListenerManager().removeJobListener(listenerName);
		}
	}

	/**
	 * instance is cleared under the class lock before shutting down, so a concurrent get() builds
	 * a fresh scheduler instead of returning this one. shutdown(true) waits for running jobs.
	 */
	public void shutdown() throws SchedulerException {
		synchronized (MultilogScheduler.class) {
			instance = null;
		}
		scheduler.shutdown(true);
	}
}
