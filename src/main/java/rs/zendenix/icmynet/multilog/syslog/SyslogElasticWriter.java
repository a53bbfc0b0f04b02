/*
 * Drains syslog messages from a shared queue on the writer thread, turns each into a field map,
 * and batches them into one bulk request aimed at a per-day index. The batch is sent either by the
 * writer loop when it reaches numOfActions items, or by a helper thread once bufferingTime seconds
 * have passed since the last write. Both paths share bulkRequest, messages and lastWriteTime under
 * one lock, and after every send they add to the processor's count, run the alarm check over the
 * sent messages and then reset both buffers. Before any of this, prepareElasticDatabase picks a
 * client and the thresholds, and installs each index template that is missing or has a different
 * version. A static method sends per-exporter severity counters in one bulk request on client 0.
 */
package rs.zendenix.icmynet.multilog.syslog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexTemplatesRequest;
import org.elasticsearch.client.indices.GetIndexTemplatesResponse;
import org.elasticsearch.client.indices.IndexTemplateMetadata;
import org.elasticsearch.client.indices.IndexTemplatesExistRequest;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.common.xcontent.XContentType;

import rs.zendenix.icmynet.elastic.ElasticEntropyIndicesConstants;
import rs.zendenix.icmynet.model.multilog.SeverityExporterSample;
import rs.zendenix.icmynet.model.multilog.SyslogMessage;

/**
 * Writes syslog data to Elastic Search cluster.
 *
 */
public class SyslogElasticWriter extends Thread {

    private static Logger logger = LogManager.getLogger(SyslogElasticWriter.class);
    /**
     * Shared by all instances and read and incremented only under the class lock in the
     * constructor, so each writer gets its own id for its thread name and client choice.
     */
    private static int threadInstanceCounter = 0;
    public static final String SUFFIX_TIME_FORMAT = "yyyyMMdd";
    /**
     * Volatile because both the writer loop and the timed flush thread read it, while stopWriter
     * clears it from another thread.
     */
    private volatile boolean run;
    private int writerInstanceId;
    private SyslogMessageQueue input;
    /**
     * Stays 0 until run() calls prepareElasticDatabase, so getNumOfActions returns 0 before the
     * thread has started.
     */
    private int numOfActions;
    /**
     * Held in seconds; the timed flush multiplies it by 1000 to compare with milliseconds.
     */
    private int bufferingTime;
    private static final String SYSLOG_MESSAGES_MAPPING_JSON = "syslog_messages_mapping.json";
    private static final String SEVERITY_EXPORTER_MAPPING_JSON = "severity_exporter_counter.json";
    private SyslogProcessor syslogProcessor;
    /**
     * Guarded by lock and kept in step with the bulk request, and replaced with a new list after
     * each flush rather than cleared, so this code never changes a list already passed to
     * SyslogAlarmTrigger.
     */
    private List<SyslogMessage> messages;
    /**
     * Guards bulkRequest, messages and the flush decision between the writer loop and the timed
     * flush thread.
     */
    private final Lock lock = new ReentrantLock();
    RestHighLevelClient clusterClient;


    /**
     * Constructor.
     *
     * @param input multilog data messages.
     * @param syslogProcessor processor that counts written messages
     */
    public SyslogElasticWriter(SyslogMessageQueue input, SyslogProcessor syslogProcessor) {
        // The counter is static, so the class lock keeps two writers built at the same moment from
        // getting the same id.
        synchronized (SyslogElasticWriter.class) {
            writerInstanceId = threadInstanceCounter++;
        }
        this.setName("SyslogElasticWriter_" + writerInstanceId);
        this.input = input;
        // run() only loops while this is true, so a thread started without startWriter would exit
        // at once.
        this.run = false;
        this.syslogProcessor = syslogProcessor;
        this.messages = new ArrayList<>();
    }

    /**
     * Method for getting number if threshold actions in writing buffer.
     *
     * @return num of expected actions(records)
     */
    public int getNumOfActions() {
        return numOfActions;
    }

    /**
     * Starts writer thread.
     */
    public void startWriter() {
        // Must be set before start(); otherwise run() could test the flag first and return
        // immediately.
        run = true;
        this.start();
    }

    /**
     * Starts writing to Elastic when threshold for number of records is reached or
     * buffering time has expired.
     */
    @Override
    public void run() {
        logger.debug("Starting " + this.getName());
        // Must run before the loops because it assigns clusterClient, numOfActions and
        // bufferingTime; if the ping fails only the templates are skipped and both loops still
        // run.
        prepareElasticDatabase();
        // A one-element array so the lambda below can swap in a fresh BulkRequest, since a lambda
        // may only capture effectively final locals.
        BulkRequest[] bulkRequest = new BulkRequest[]{new BulkRequest()};
        // Mutable holder shared with the lambda; both flush paths reset it so the time window
        // restarts after any write.
        AtomicLong lastWriteTime = new AtomicLong(System.currentTimeMillis());

        // Timed flusher that checks the batch once a second, so a partly filled batch is still
        // sent when traffic is light.
        Thread writeThread = new Thread(() -> {
            while (run) {
                lock.lock();
                try {
                    // With bufferingTime 5, a flush happens once 5000 ms have passed since the
                    // last write and at least one action is queued; an empty batch never causes a
                    // call.
                    if (System.currentTimeMillis() - lastWriteTime.get() >= bufferingTime * 1000 && bulkRequest[0].numberOfActions() > 0) {
                        lastWriteTime.set(System.currentTimeMillis());
                        try {

                            BulkResponse writeBulkResponse = clusterClient.bulk(bulkRequest[0], RequestOptions.DEFAULT);

                            for (BulkItemResponse writeItem : writeBulkResponse.getItems()) {
                                if (Objects.nonNull(writeItem.getFailureMessage())) {
                                    System.out.println("Bulk response erro message no. " + writeItem.getIndex() + ": failure " + writeItem.getFailureMessage());
                                }
                            }
                            // Counts every action in the request, including items that the
                            // response reports as failed.
                            syslogProcessor.addMessageCount(bulkRequest[0].numberOfActions());
                            // Runs the alarm check over exactly the messages just sent, since they
                            // were added under the same lock as the requests.
                            SyslogAlarmTrigger writeAlarmTrigger = new SyslogAlarmTrigger(messages);
                            writeAlarmTrigger.checkForTriggeredAlarms();
                        } catch (IOException writeIOEx) {
                            writeIOEx.printStackTrace();
                        } finally {
                            // Runs whether the bulk call succeeded or threw, so a failed batch is
                            // dropped rather than kept for another try.
                            messages = new ArrayList<>();
                            bulkRequest[0] = new BulkRequest();
                        }
                    }
                } catch (Exception writeException) {
                    // Catches runtime errors from the client or the alarm check so the timed
                    // thread keeps looping.
                    logger.error("Error writing syslog messages to Elastic", writeException);
                } finally {
                    lock.unlock();
                }
                try {
                    // Sleeps after releasing the lock so the writer loop can keep adding; a timed
                    // flush can therefore come up to about a second after the window ends.
                    Thread.sleep(1000);
                } catch (InterruptedException sleepInterrupted) {
                    sleepInterrupted.printStackTrace();
                }
            }
        });
        // This thread is never interrupted; it ends the next time it checks run after a sleep.
        writeThread.start();

        while (run) {
            try {
                // Blocks until the queue has a message; the interrupt from stopWriter ends the
                // wait with InterruptedException, caught below, and the loop then checks run
                // again.
                SyslogMessage message = input.getMessage();
                if (message != null) {
                    HashMap<String, Object> row = new HashMap<>();
                    row.put("id", message.getId());
                    row.put("time", message.getTime());
                    row.put("severity", message.getSeverity());
                    row.put("facility", message.getFacility());
                    // The exporter address is stored as its string form.
                    row.put("exporter", message.getExporterAddress().toString());
                    row.put("message", message.getMessage());
                    // The suffix comes from the current clock, not the message time, so a message
                    // stamped just before midnight but handled after it goes into the next day's
                    // index.
                    SimpleDateFormat suffixFormatter = new SimpleDateFormat(SUFFIX_TIME_FORMAT);
                    String suffix = suffixFormatter.format(System.currentTimeMillis());
                    // Index name is the prefix followed by eight digits of year, month and day
                    // from SUFFIX_TIME_FORMAT.
                    String indexName = ElasticEntropyIndicesConstants.SYSLOG_MESSAGE.getIndexPrefix() + suffix;
                    IndexRequest indexRequest = new IndexRequest(indexName).source(row);
                    lock.lock();
                    try {
                        // Under the lock with the request, so the alarm list holds the same
                        // messages as the bulk request at flush time.
                        messages.add(message);
                        bulkRequest[0].add(indexRequest);
                        // Tests for equality after each single add, so with numOfActions 1000 the
                        // 1000th add sends the batch; with 0 this never matches and only the timed
                        // flush sends data.
                        if (bulkRequest[0].numberOfActions() == numOfActions) {
                            // Reset before sending so the timed thread waits a full bufferingTime
                            // after this size-based flush.
                            lastWriteTime.set(System.currentTimeMillis());
                            try {
                                // The call is made while holding the lock, so neither new messages
                                // nor a timed flush can touch the batch until it returns.
                                BulkResponse bulkResponse = clusterClient.bulk(bulkRequest[0], RequestOptions.DEFAULT);
                                for (BulkItemResponse item : bulkResponse.getItems()) {
                                    if (Objects.nonNull(item.getFailureMessage())) {
                                        logger.error("Bulk response error message no. " + item.getIndex() + ": failure " + item.getFailureMessage());
                                    }
                                }
                                syslogProcessor.addMessageCount(bulkRequest[0].numberOfActions());
                                SyslogAlarmTrigger syslogAlarmTrigger = new SyslogAlarmTrigger(messages);
                                syslogAlarmTrigger.checkForTriggeredAlarms();
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                            } finally {
                                messages = new ArrayList<>();
                                bulkRequest[0] = new BulkRequest();
                            }
                        }
                    } catch (Exception e) {
                        // Runtime errors are logged here, and the finally below still releases the
                        // lock.
                        logger.error("Error writing syslog messages to Elastic", e);
                    } finally {
                        lock.unlock();
                    }
                }
            } catch (InterruptedException interruptedException) {
                // After stopWriter this exits the loop without a final send; anything still
                // batched goes out only if the timed thread flushes it before it sees run as
                // false.
                interruptedException.printStackTrace();
            }
        }

    }

    /**
     * Prepare database for further inserting of records sent from multilog exporters
     */
    private void prepareElasticDatabase() {
        MultilogElasticConnectionProvider multilogConnection = MultilogElasticConnectionProvider.getInstance();
        // Spreads writers over the clients by id; for example, if getNumWriters returns 3, writer
        // 5 uses client index 2.
        clusterClient = multilogConnection.getClusterClient(writerInstanceId % MultilogElasticConnectionProvider.getNumWriters());
        numOfActions = multilogConnection.getNumOfActions();
        bufferingTime = multilogConnection.getBufferingTime();

        boolean isElasticAvailable;
        try {
            // A ping that throws is treated the same as one that returns false.
            isElasticAvailable = clusterClient.ping(RequestOptions.DEFAULT);
        } catch (Exception connectException) {
            isElasticAvailable = false;
        }
        if (isElasticAvailable) {
            // Templates are set only when the cluster answered the ping at startup; they are not
            // retried later.
            prepareSyslogIndexTemplate();
        }
    }


    /**
     * Method for checking if index template for storing monitored records to Elastic exist
     * and for setting new if template does not exist.
     */
    private void prepareSyslogIndexTemplate() {
        try {
            // Both checks share one try, so an exception during the first put also skips the
            // severity template check.
            if (!isSyslogMessageTemplateExist(clusterClient)) {
                PutIndexTemplateRequest template = getSyslogMessageTemplate();
                // Reached both when the template is missing and when its stored version differs,
                // so a newer template version replaces the old one under the same name.
                AcknowledgedResponse response = clusterClient.indices().putTemplate(template, RequestOptions.DEFAULT);
                System.err.println("Putting syslog message index template is acknowledged: " + response.isAcknowledged());
            }
            if (!isSeverityExporterTemplateExist(clusterClient)) {
                PutIndexTemplateRequest template = getSeverityExporterIndexTemplate();
                AcknowledgedResponse response = clusterClient.indices().putTemplate(template, RequestOptions.DEFAULT);
                System.err.println("Putting severity exporter index template is acknowledged: " + response.isAcknowledged());
            }
        } catch (Exception setTemplateException) {
            System.err.println("Could not set syslog message index template to Elastic database");
        }
    }

    /**
     * Method for checking if valid syslog message index template has been uploaded to Elastic on start.
     *
     * @param client Elastic client
     * @return true or false, is valid index template created or not
     */
    private boolean isSyslogMessageTemplateExist(RestHighLevelClient client) {
        try {
            IndexTemplatesExistRequest request = new IndexTemplatesExistRequest(ElasticEntropyIndicesConstants.SYSLOG_MESSAGE.getTemplateName());
            // The existence test comes first so that a template that was never created returns
            // false without a fetch.
            boolean templateExist = client.indices().existsTemplate(request, RequestOptions.DEFAULT);
            if (!templateExist) {
                return false;
            }
            GetIndexTemplatesRequest getRequest = new GetIndexTemplatesRequest(ElasticEntropyIndicesConstants.SYSLOG_MESSAGE.getTemplateName());
            GetIndexTemplatesResponse response = client.indices().getIndexTemplate(getRequest, RequestOptions.DEFAULT);
            List<IndexTemplateMetadata> templates = response.getIndexTemplates();
            if (templates.isEmpty()) {
                return false;
            }
            // Compares only the first returned template; a stored template with no version fails
            // the comparison and is put again.
            return ElasticEntropyIndicesConstants.SYSLOG_MESSAGE.getTemplateVersion().equals(templates.get(0).version());
        } catch (Exception getTemplateException) {
            System.err.println("Error getting template info for netflow indices: ");
            return false;
        }
    }

    /**
     * Method for checking if valid syslog tool exporter severity counter index template has been uploaded to Elastic on start.
     *
     * @param client Elastic client
     * @return true or false, is valid index template created or not
     */
    private boolean isSeverityExporterTemplateExist(RestHighLevelClient client) {
        try {
            IndexTemplatesExistRequest request = new IndexTemplatesExistRequest(ElasticEntropyIndicesConstants.SEVERITY_EXPORTER_COUNTER.getTemplateName());
            // Same two-step check as the syslog template, using the severity counter constants.
            boolean templateExist = client.indices().existsTemplate(request, RequestOptions.DEFAULT);
            if (!templateExist) {
                return false;
            }
            GetIndexTemplatesRequest getRequest = new GetIndexTemplatesRequest(ElasticEntropyIndicesConstants.SEVERITY_EXPORTER_COUNTER.getTemplateName());
            GetIndexTemplatesResponse response = client.indices().getIndexTemplate(getRequest, RequestOptions.DEFAULT);
            List<IndexTemplateMetadata> templates = response.getIndexTemplates();
            if (templates.isEmpty()) {
                return false;
            }
            // Version must match exactly; otherwise prepareSyslogIndexTemplate puts the template
            // again.
            return ElasticEntropyIndicesConstants.SEVERITY_EXPORTER_COUNTER.getTemplateVersion().equals(templates.get(0).version());
        } catch (Exception getTemplateException) {
            System.err.println("Error getting template info for netflow indices: ");
            return false;
        }
    }

    /**
     * Creates template for putting syslog message data to Elastic DB.
     *
     * @return template
     */
    private PutIndexTemplateRequest getSyslogMessageTemplate() {
        try {
            PutIndexTemplateRequest request = new PutIndexTemplateRequest(ElasticEntropyIndicesConstants.SYSLOG_MESSAGE.getTemplateName());
            // Documents are written to getIndexPrefix plus the daily suffix, so this pattern must
            // match those names for the mapping to apply.
            request.patterns(Arrays.asList(ElasticEntropyIndicesConstants.SYSLOG_MESSAGE.getIndexName()));
            // readMappingFile returns null when the resource is not on the classpath.
            String mappings = readMappingFile(SYSLOG_MESSAGES_MAPPING_JSON);
            request.mapping(mappings, XContentType.JSON);
            // Asks for one replica of each shard in matching indices.
            String settingsString = "{\"index\":{\"number_of_replicas\":1}}";
            request.settings(settingsString, XContentType.JSON);
            // Stores the version that isSyslogMessageTemplateExist compares on later starts.
            request.version(ElasticEntropyIndicesConstants.SYSLOG_MESSAGE.getTemplateVersion());
            return request;
        } catch (Exception getTemplateException) {
            getTemplateException.printStackTrace();
            System.err.println("Error creating template for entropy related indices: ");
            // A null result is passed on to putTemplate in prepareSyslogIndexTemplate, whose catch
            // handles any exception that follows.
            return null;
        }
    }

    /**
     * Read mapping file from resources to store syslog related data to database.
     *
     * @param resourceFileName where json mapping file is stored
     * @return file content, or null if the resource is not found
     * @throws IOException if the resource cannot be read
     */
    private String readMappingFile(final String resourceFileName) throws IOException {
        // The class loader resolves the name from the classpath root, so the mapping files sit at
        // the top level of the resources.
        final ClassLoader classLoader = SyslogElasticWriter.class.getClassLoader();

        try (final InputStream inputStream = classLoader.getResourceAsStream(resourceFileName)) {
            if (inputStream == null) {
                return null;
            }

            // No charset is given, so the platform default charset decodes the file.
            try (final InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
                try (final BufferedReader reader = new BufferedReader(inputStreamReader)) {
                    // Joins the lines with the platform line separator and drops any trailing
                    // newline, which leaves the JSON unchanged in meaning.
                    return reader.lines().collect(Collectors.joining(System.lineSeparator()));
                }
            }
        }
    }

    /**
     * Method for saving severity counters per exporter to Elastic
     *
     * @param time    sample time
     * @param samples severity exporter samples
     */
    public static void storeElasticSamples(long time, List<SeverityExporterSample> samples) {

        // Static, so it uses no writer state and always sends on client 0, whichever writers
        // exist.
        MultilogElasticConnectionProvider multilogConnection = MultilogElasticConnectionProvider.getInstance();

        RestHighLevelClient clusterClient = multilogConnection.getClusterClient(0);

        BulkRequest bulkRequest = new BulkRequest();
        for (SeverityExporterSample sample : samples) {
            HashMap<String, Object> row = new HashMap<>();
            // The caller's sample time fills the time field, but the index suffix below still
            // comes from the current clock.
            row.put("time", new Date(time));
            row.put("severity", sample.getSeverity());
            row.put("exporter", sample.getExporterAddress().toString());
            row.put("count", sample.getCount());
            SimpleDateFormat suffixFormatter = new SimpleDateFormat(SUFFIX_TIME_FORMAT);
            String suffix = suffixFormatter.format(System.currentTimeMillis());
            String indexName = ElasticEntropyIndicesConstants.SEVERITY_EXPORTER_COUNTER.getIndexPrefix() + suffix;
            IndexRequest indexRequest = new IndexRequest(indexName).source(row);
            bulkRequest.add(indexRequest);
        }
        try {

            // An empty samples list builds an empty request, and no call is made for it.
            if (bulkRequest.numberOfActions() > 0) {
                BulkResponse bulkResponse = clusterClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                for (BulkItemResponse item : bulkResponse.getItems()) {
                    if (Objects.nonNull(item.getFailureMessage())) {
                        logger.error("Bulk response erro message no. " + item.getIndex() + ": failure " + item.getFailureMessage());
                    }
                }
            }
        } catch (IOException ioException) {
            // Only IOException is caught here; runtime exceptions from the client reach the
            // caller.
            logger.error(ioException);
        }
    }

    /**
     * Creates template for putting counted severity data from syslog to Elastic DB.
     *
     * @return template
     */
    private PutIndexTemplateRequest getSeverityExporterIndexTemplate() {
        try {
            PutIndexTemplateRequest request = new PutIndexTemplateRequest(ElasticEntropyIndicesConstants.SEVERITY_EXPORTER_COUNTER.getTemplateName());
            request.patterns(Arrays.asList(ElasticEntropyIndicesConstants.SEVERITY_EXPORTER_COUNTER.getIndexName()));
            String mappings = readMappingFile(SEVERITY_EXPORTER_MAPPING_JSON);
            request.mapping(mappings, XContentType.JSON);
            String settingsString = "{\"index\":{\"number_of_replicas\":1}}";
            request.settings(settingsString, XContentType.JSON);
            request.version(ElasticEntropyIndicesConstants.SEVERITY_EXPORTER_COUNTER.getTemplateVersion());
            return request;
        } catch (Exception getTemplateException) {
            // Logs the error and returns null, which prepareSyslogIndexTemplate then passes to
            // putTemplate inside its try.
            logger.error(getTemplateException);
            return null;
        }
    }

    /**
     * Stops writer loop and interrupts the writer thread.
     */
    public void stopWriter() {
        // Cleared before the interrupt so that, once getMessage is woken, the loop condition fails
        // and run() returns.
        run = false;
        // Interrupts only this writer thread; the timed flush thread finishes its current sleep
        // and then stops because run is false.
        interrupt();
    }
}
