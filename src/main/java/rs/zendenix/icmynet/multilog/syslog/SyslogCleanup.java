package rs.zendenix.icmynet.multilog.syslog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestHighLevelClient;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;

import rs.zendenix.icmynet.jobs.server.utility.ConnectionJob;
import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.manager.elastic.ElasticIndexManager;
import rs.zendenix.icmynet.model.multilog.ConfigurationPropertyDefaults;

/**
 * Syslog cleanup job. Job runs at scheduled interval and tries to cleanup
 * oldest indices. If given size for all indices is greater than configured
 * value, then oldest indices will be deleted in order to limit size of syslog
 * indices. Also syslog indices older than given number of days will be deleted.
 *
 */
@DisallowConcurrentExecution
public class SyslogCleanup extends ConnectionJob {

	private static Logger logger = LogManager.getLogger(SyslogCleanup.class);

	/**
	 * One day in milliseconds; the trailing l forces long arithmetic so the product cannot
	 * overflow int.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000l;
	/**
	 * Held as a double so configured sizes in GB convert to bytes without integer truncation, e.g.
	 * 1.5 GB gives 1610612736 bytes.
	 */
	private static final double GB = 1024 * 1024 * 1024;

	/**
	 * Both limits are reset and reloaded on every run, so property changes apply at the next
	 * scheduled execution.
	 */
	private Integer daysToKeep;
	private Double databaseSize;

	public static final String ALL_SYSLOG_INDICES = "syslog_message_*";
	public static final String ALL_SEVERITY_INDICES = "severity_exporter_counter_*";

	/**
	 * Executes job. It will load properties for number of days (how long to store
	 * data) and allowed space on database server. If any limit is exceeded oldest
	 * indices will be deleted.
	 */
	public synchronized void executeJob(JobExecutionContext context) {
		try {
			getCleanupProperties();
			RestHighLevelClient client = MultilogElasticConnectionProvider.getInstance().getClusterClient(0);
			ElasticIndexManager eim = new ElasticIndexManager(client);
			// first delete all indices older than limit of days configured
			if (daysToKeep != null && daysToKeep > 0) {
				LocalDate now = LocalDate.now();
				LocalDate oldestIndex = now.minusDays(daysToKeep);
				// Syslog and severity indices are aged by the same cutoff date; the two lists are
				// merged so one loop deletes both.
				List<String> indicesToDelete = eim.getNetflowIndicesOlderThan(oldestIndex, ALL_SYSLOG_INDICES);
				indicesToDelete.addAll(eim.getNetflowIndicesOlderThan(oldestIndex, ALL_SEVERITY_INDICES));
				for (String index : indicesToDelete) {
					eim.deleteIndex(index);
				}
				// The loop above already dereferences the list, so only the emptiness check
				// decides whether anything is logged.
				if (indicesToDelete != null && !indicesToDelete.isEmpty()) {
					logger.info("All indices older than configured days limit (" + daysToKeep
							+ ") days deleted: " + indicesToDelete);
					System.out.println("All indices older than configured days limit (" + daysToKeep
							+ ") days deleted: " + indicesToDelete);
				}
			}

			// check if there are indices to be deleted because of Elastic index size (this check is not necessary if
			// no Elastic size limit is set)
			if (databaseSize == null || !(databaseSize > 0)) {
				// A null, zero or negative size limit means the size check is skipped entirely.
				return;
			}
			// get size of syslog and severity indices
			long totalSizeBytes = eim.getTotalSizeOnDisk(ALL_SYSLOG_INDICES)
				+ eim.getTotalSizeOnDisk(ALL_SEVERITY_INDICES);
			//compute Elastic indices size limit
			double elasticLimitBytes = databaseSize * GB;
			// Sizes are compared in bytes; e.g. a limit of 2 GB allows 2147483648 bytes before any
			// index is removed.
			if (totalSizeBytes > elasticLimitBytes) {
				logger.info("Total size of raw data indices greather than allowed. Current size: "
					+ totalSizeBytes / GB + "GB, max allowed size: "
					+ databaseSize + "GB. Oldest indices will be deleted.");
				// delete indices in oldest to newest order until total space on indices
				// is below Elastic limit
				Map<LocalDate, List<String>> allSysIndices = eim.getAllNetflowIndicesWithDates(ALL_SYSLOG_INDICES);
				Map<LocalDate, List<String>> allSevIndices = eim.getAllNetflowIndicesWithDates(ALL_SEVERITY_INDICES);
				// Dates from both index families are merged so one sorted pass walks oldest to
				// newest across both.
				Set<LocalDate> set = new HashSet<>();
				if (allSysIndices != null) {
					set.addAll(allSysIndices.keySet());
				}
				if (allSevIndices != null) {
					set.addAll(allSevIndices.keySet());
				}
				List<LocalDate> sortedDates = new ArrayList<LocalDate>(set);
				Collections.sort(sortedDates);

				// get size of indices on disk by index once before start
				Map<String, Long> indexSysSizes = eim.getSizeOnDiskByIndex(ALL_SYSLOG_INDICES);
				Map<String, Long> indexSevSizes = eim.getSizeOnDiskByIndex(ALL_SEVERITY_INDICES);
				// Only the excess is removed: with 12 GB used and a 10 GB limit, deletion stops
				// once about 2 GB worth of dates is collected.
				double bytesToDelete = totalSizeBytes - elasticLimitBytes;
				double deletedBytes = 0;
				List<String> indicesToDelete = new ArrayList<String>();
				for (LocalDate localDate : sortedDates) {
					// a date may exist for only one of the index types
					List<String> indexSys = allSysIndices == null ? null : allSysIndices.get(localDate);
					if (indexSys == null) {
						indexSys = Collections.emptyList();
					}
					List<String> indexSev = allSevIndices == null ? null : allSevIndices.get(localDate);
					if (indexSev == null) {
						indexSev = Collections.emptyList();
					}
					// Indices missing from the size maps count as zero bytes, so they are deleted
					// with their date but free nothing in the tally.
					long indexSize = indexSys.stream().mapToLong(item -> indexSysSizes.get(item) == null ? 0
							: indexSysSizes.get(item)).sum()
							+ indexSev.stream().mapToLong(item -> indexSevSizes.get(item) == null ? 0
									: indexSevSizes.get(item)).sum();
					// Whole dates are taken, so the final date may push the deleted total past the
					// excess rather than stopping exactly at it.
					indicesToDelete.addAll(indexSys);
					indicesToDelete.addAll(indexSev);
					deletedBytes += indexSize;
					if (deletedBytes >= bytesToDelete) {
						break;
					}
				}
				// Deletion happens only after selection so sizes read once before the loop stay
				// consistent with the chosen set.
				for (String indexToDelete : indicesToDelete) {
					eim.deleteIndex(indexToDelete);
				}
				if (!indicesToDelete.isEmpty()) {
					logger.info("Following oldest indices deleted, in order to limit size of Netflow indices up to "
						+ databaseSize + "GB: " + indicesToDelete);
				}
			}
		} catch (Exception e) {
			logger.error("Syslog cleanup error", e);
		}
	}

	/**
	 * Falls back to the configured defaults when a property is absent; if loading throws, a limit
	 * may stay null and its cleanup step is skipped.
	 */
	private void getCleanupProperties() {
		daysToKeep = null;
		databaseSize = null;
		EntityManager em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
		try {
			SystemPropertiesManager properties = new SystemPropertiesManagerImpl();
			properties.setEm(em);
			daysToKeep = properties.getIntegerProperty("eventlog",
					ConfigurationPropertyDefaults.SYSLOG_DAYS_TO_KEEP.name());
			if (daysToKeep == null) {//if not in properties then set as default
				daysToKeep = (Integer)ConfigurationPropertyDefaults.SYSLOG_DAYS_TO_KEEP.getValue();
			}
			databaseSize = properties.getDoubleProperty("eventlog",
					ConfigurationPropertyDefaults.SYSLOG_DATABASE_SIZE.name());
			if (databaseSize == null) {// if not in properties then set as default
				databaseSize = (Double) ConfigurationPropertyDefaults.SYSLOG_DATABASE_SIZE.getValue();
			}
		} catch (Exception e) {
			logger.error("Error loading Syslog cleanup parameters", e);
		} finally {
			// The entity manager is created per call and always closed here, even when property
			// lookup fails.
			em.close();
		}
	}
}
