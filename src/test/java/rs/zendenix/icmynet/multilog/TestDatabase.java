/*
 * Static helpers shared by the integration tests: they prepare the PostgreSQL test database, write
 * settings, run counting queries, send syslog datagrams and SNMP traps to the service's ports, and
 * poll for conditions. Tests call reset() first, then setting() for the ports, then
 * startService(); reset() first waits for old syslog threads so a previous test's service is gone
 * before the schema is reloaded. Every connection logs in as postgres with an empty password and
 * is closed within the call that opened it.
 */
package rs.zendenix.icmynet.multilog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.quartz.JobKey;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import rs.zendenix.icmynet.multilog.configuration.MultilogLimiter;
import rs.zendenix.icmynet.multilog.scheduling.MultilogScheduler;

/**
 * The test database named by the javax.persistence.jdbc.url system property (set by the pom),
 * created when missing and reloaded from the schema file by reset().
 */
public class TestDatabase {

	/**
	 * The system property wins; otherwise a local multilog_test database is used, with
	 * stringtype=unspecified so string parameters bound by setObject can fill columns of other
	 * types.
	 */
	public static final String URL = System.getProperty("javax.persistence.jdbc.url",
			"jdbc:postgresql://127.0.0.1:5432/multilog_test?stringtype=unspecified");

	/**
	 * A stopped service's syslog threads end at their next receive timeout, up to 5 s later.
	 */
	public static void awaitStopped() throws Exception {
		// Matches threads by name, so any thread named SyslogDispatcher or SyslogCollector keeps
		// the wait going; the result of await is ignored, so after 10 s it returns either way.
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("SyslogDispatcher") || t.getName().equals("SyslogCollector")), 10000);
	}

	/**
	 * Starts the service and waits until the syslog processor has scheduled its jobs.
	 */
	public static void startService() throws Exception {
		// Starts both services, then waits up to 20 s for the syslog sampler job to exist.
		ServiceController.get().startBoth();
		await(() -> MultilogScheduler.get().scheduler().checkExists(JobKey.jobKey("sampler", "syslog")), 20000);
	}

	/**
	 * Hands the running service a limiter that allows the given number of exporters.
	 */
	public static void limitExporters(int allowed) {
		// The limiter always reports the fixed number and its refreshLimits does nothing.
		ServiceController.get().setLimiter(new MultilogLimiter() {
			public void refreshLimits() {
			}

			public Integer getAllowedExporters() {
				return allowed;
			}
		});
		// Has the controller apply the new limit now; ServiceControllerTest shows it reaching the
		// syslog processor even while stopped.
		ServiceController.get().refreshLicenseLimits();
	}

	public static void reset() throws Exception {
		awaitStopped();
		String name = URL.replaceAll(".*/([^/?]+)(\\?.*)?$", "$1");
		// Connects to the postgres database on the same server, because the test database may not
		// exist yet.
		try (Connection admin = DriverManager.getConnection(URL.replace("/" + name, "/postgres"), "postgres", "");
				Statement statement = admin.createStatement()) {
			// The name goes into the SQL as literal text, so it must be a plain identifier.
			ResultSet exists = statement.executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + name + "'");
			if (!exists.next()) {
				statement.execute("CREATE DATABASE " + name);
			}
		}
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			// Dropping public as well and recreating it empty clears every table of both schemas
			// before the schema file runs.
			statement.execute("DROP SCHEMA IF EXISTS multilog CASCADE; DROP SCHEMA public CASCADE; CREATE SCHEMA public;");
			// The schema path is relative to the working directory, so tests must run from the
			// project root; the whole file is sent as one statement string.
			statement.execute(new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")), "UTF-8"));
		}
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, "postgres", "");
	}

	public static void update(String sql, Object... parameters) throws SQLException {
		try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				// JDBC parameter positions start at 1.
				statement.setObject(i + 1, parameters[i]);
			}
			statement.executeUpdate();
		}
	}

	/**
	 * Upserts on (module, name) so a test can overwrite a setting, always under the eventlog
	 * module, with the value stored as text, e.g. 514 becomes "514".
	 */
	public static void setting(String name, Object value) throws SQLException {
		update("INSERT INTO system_property(module, name, value) VALUES ('eventlog', ?, ?) "
				+ "ON CONFLICT (module, name) DO UPDATE SET value = EXCLUDED.value", name, String.valueOf(value));
	}

	public static long count(String sql, Object... parameters) throws SQLException {
		try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			ResultSet result = statement.executeQuery();
			// An empty result counts as 0, and so does a NULL aggregate such as a sum over no
			// rows, since getLong reads SQL NULL as 0.
			return result.next() ? result.getLong(1) : 0;
		}
	}

	public static void sendSyslog(String from, int port, String... texts) throws Exception {
		// Binds to the given local address on an ephemeral port, so the service sees that address
		// as the exporter, but always sends to loopback.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(from), 0))) {
			for (String text : texts) {
				byte[] data = text.getBytes("UTF-8");
				// Each text becomes one UTF-8 datagram with no framing.
				socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
			}
		}
	}

	public static void sendTraps(String from, int port, int version, PDU... pdus) throws Exception {
		// The transport binds to the given address on any port, and the session is closed after
		// sending.
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(from + "/0")))) {
			// Traps go to loopback on the given port with community public; the version chosen
			// sets the message format.
			CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
			target.setVersion(version);
			for (PDU pdu : pdus) {
				snmp.send(pdu, target);
			}
		}
	}

	/**
	 * A v2c trap with the sysUpTime and snmpTrapOID bindings.
	 */
	public static PDU trap(String trapOid) {
		PDU pdu = new PDU();
		pdu.setType(PDU.TRAP);
		// sysUpTime comes first and snmpTrapOID second, the order a v2c trap carries them in.
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(trapOid)));
		return pdu;
	}

	public static int freeUdpPort() throws SocketException {
		// Port 0 lets the system pick a free port; the socket is closed before returning, so the
		// port was known free only at that moment.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Waits up to timeoutMillis for the condition, checking every 100 ms.
	 */
	public static boolean await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// Example: a 5000 ms timeout allows about 50 checks 100 ms apart.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		// One last check after the deadline, so a condition that became true during the final
		// sleep still counts.
		return condition.call();
	}
}
