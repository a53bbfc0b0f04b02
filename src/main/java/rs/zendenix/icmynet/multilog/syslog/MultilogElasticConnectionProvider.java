/*
 * Builds and holds a lazily created singleton with a fixed array of Elasticsearch high-level REST
 * clients. The constructor reads the remote address, port and credentials from the "eventlog"
 * system properties, falling back to ConfigurationPropertyDefaults, then reads buffering settings
 * from a classpath properties file. Callers pick a client by index with getClusterClient, where
 * the index must be below getNumWriters, and read the action count and buffering time from the
 * getters. shutdown closes the clients.
 */
package rs.zendenix.icmynet.multilog.syslog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import javax.persistence.EntityManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

import rs.zendenix.icmynet.manager.EntityManagerProvider;
import rs.zendenix.icmynet.manager.SystemUtils;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManager;
import rs.zendenix.icmynet.manager.common.SystemPropertiesManagerImpl;
import rs.zendenix.icmynet.model.multilog.ConfigurationPropertyDefaults;

public class MultilogElasticConnectionProvider {
	private static final Logger logger = LogManager.getLogger(MultilogElasticConnectionProvider.class);
	private static String SERVICE_CONTROLLER_SETTINGS_OVERRIDE_DIRECTORY = SystemUtils.isWindows() ?
			"C:\\Users\\jdoe\\Desktop\\TMP\\" :
			"/var/lib/netvizura/multilog/";
	private static String SERVICE_CONTROLLER_SETTINGS_PROPERTIES_FILE = "multilog_elastic.properties";
	/**
	 * True only when the properties file sets use_elastic_db to "true" in any letter case; it
	 * stays false when the file is not found.
	 */
	private boolean elastic_base;
	/**
	 * numOfActions and bufferingTime come from number_of_actions and max_buffering_time in the
	 * properties file, and stay 0 when the file is not found.
	 */
	private int numOfActions;
	private int bufferingTime;
	/**
	 * Size of the client array: the constructor builds this many separate clients to the same
	 * host.
	 */
	private static int numberOfWriters = 4;
	private EntityManager em;
	public boolean isElastic_base() {
		return elastic_base;
	}

	private static MultilogElasticConnectionProvider instance;


	private RestHighLevelClient clusterClient []; 

	/**
	 * Synchronized, so threads racing on first use share one instance and its clients.
	 */
	public static synchronized MultilogElasticConnectionProvider  getInstance() {
		if (instance == null) {
			instance = new MultilogElasticConnectionProvider();
		}
		return instance;
	}

	private MultilogElasticConnectionProvider() {
		Properties settings = new Properties();
		HttpHost httpHost = null;
		// The properties file is looked up on the classpath. A missing resource gives a null
		// stream, which try-with-resources accepts without closing anything.
		try (InputStream fis = MultilogElasticConnectionProvider.class.getClassLoader().getResourceAsStream(SERVICE_CONTROLLER_SETTINGS_PROPERTIES_FILE)) {
			SystemPropertiesManager sysMngr = new SystemPropertiesManagerImpl();
			// A short-lived EntityManager is opened only to read the settings and is closed in the
			// finally block.
			em = EntityManagerProvider.empInstance.getEmf().createEntityManager();
			sysMngr.setEm(em);
			String ip = sysMngr.getTextProperty("eventlog", ConfigurationPropertyDefaults.REMOTE_IP.name());
			String portString = sysMngr.getTextProperty("eventlog", ConfigurationPropertyDefaults.REMOTE_PORT.name());
			String username = sysMngr.getTextProperty("eventlog", ConfigurationPropertyDefaults.REMOTE_USERNAME.name());
			String password = sysMngr.getTextProperty("eventlog", ConfigurationPropertyDefaults.REMOTE_PASSWORD.name());

			// Only a null from the settings store falls back to the enum default. An empty string
			// is kept and handled by the branch below.
			ip = ip != null ? ip :  (String)ConfigurationPropertyDefaults.REMOTE_IP.getValue();
			portString = portString != null ? portString : (String) ConfigurationPropertyDefaults.REMOTE_PORT.getValue();
			username = username != null ? username: (String) ConfigurationPropertyDefaults.REMOTE_USERNAME.getValue();
			password = password != null ? password : (String) ConfigurationPropertyDefaults.REMOTE_PASSWORD.getValue();
			int port = 0;
			// An empty ip selects localhost at port 9200. A set ip with an empty port leaves port
			// 0, so the host is created from the ip alone; ip "host" with port "9201" gives
			// "host:9201".
			if (!ip.equals("")) {
				if (!portString.equals("")) {
					port = Integer.parseInt(portString);
				}
			} else {
				ip = "localhost";
				port = 9200;
			}
			if (Objects.nonNull(fis)) {
				settings.load(fis);
				elastic_base = "true".equalsIgnoreCase(settings.getProperty("use_elastic_db"));
				if (port > 0) {
					httpHost = HttpHost.create(ip + ":" + port);
				} else {
					httpHost = HttpHost.create(ip);
				}
				numOfActions = Integer.parseInt(settings.getProperty("number_of_actions"));
				bufferingTime = Integer.parseInt(settings.getProperty("max_buffering_time"));
			}
			// Each client is built from its own RestClientBuilder with the same host, timeouts and
			// credentials.
			clusterClient = new RestHighLevelClient[numberOfWriters];
			for (int i = 0; i < clusterClient.length; i++) {

				RestClientBuilder restClientBuilder = RestClient.builder(
						httpHost).setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
							@Override
							public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
								// Connect timeout is 5000 ms (5 s) and socket timeout is 300000 ms
								// (5 min).
								return requestConfigBuilder.setConnectTimeout(5000).setSocketTimeout(300000);
							}
						}).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {

							@Override
							public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
								return httpClientBuilder;
							}
						});
				// With a username set, this callback replaces the pass-through one above and
				// attaches basic credentials for any host and realm.
				if (!username.equals("")) {
					final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
					credentialsProvider.setCredentials(AuthScope.ANY,
							new UsernamePasswordCredentials(username, password));
					restClientBuilder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
						@Override
						public HttpAsyncClientBuilder customizeHttpClient(final HttpAsyncClientBuilder httpClientBuilder) {
							return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
						}
					});
				}
				clusterClient[i] = new RestHighLevelClient(restClientBuilder);
			}
		} catch (Exception e) {

			// A failure here, such as a non-numeric port or setting, is only logged. getInstance
			// still returns the instance, with the fields set before the failure.
			logger.error("Error in multilog connection providing", e);
		} finally {
			if (em != null) {
				em.close();
			}
		}	
	}

	/**
	 * connectionIndex must be from 0 to getNumWriters() - 1, that is 0 to 3; other values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public synchronized RestHighLevelClient getClusterClient(int connectionIndex) {
		return clusterClient[connectionIndex];
	}

	public int getNumOfActions() {
		return numOfActions;
	}
	
	public int getBufferingTime() {
		return bufferingTime;
	}

	public static int getNumWriters() {
		return numberOfWriters;
	}
	public void shutdown() {
		try {
			for (int i = 0; i < clusterClient.length; i++) {
				clusterClient[i].close();
			}
		} catch (IOException e) {

		}
	}
	
}
