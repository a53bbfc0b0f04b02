// Stand-in for an Elasticsearch 7 server, for tests and tries: answers only the calls this service makes.
// Run: java stubs/elasticsearch/ElasticsearchStub.java [port]
package elasticsearch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Keeps indices with their documents, and index templates, in memory; listens on the loopback address.
 */
public class ElasticsearchStub {
	private static final Pattern INDEX_NAME = Pattern.compile("\"_index\"\\s*:\\s*\"([^\"]+)\"");
	private static final String ACKNOWLEDGED = "{\"acknowledged\":true}";

	private final HttpServer server;
	private final Map<String, List<String>> indices = new TreeMap<>();
	private final Map<String, String> templates = new HashMap<>();
	private int templatePuts;

	private ElasticsearchStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Starts a stub on the given port, 0 for any free port.
	 */
	public static ElasticsearchStub start(int port) throws IOException {
		return new ElasticsearchStub(port);
	}

	public static void main(String[] args) throws Exception {
		ElasticsearchStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
		System.out.println("Elasticsearch stub listening on port " + stub.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Set<String> indices() {
		return Set.copyOf(indices.keySet());
	}

	/**
	 * Raw JSON source of each document in the index, in indexing order; empty if there is no such index.
	 */
	public synchronized List<String> documents(String index) {
		return List.copyOf(indices.getOrDefault(index, List.of()));
	}

	public synchronized boolean hasTemplate(String name) {
		return templates.containsKey(name);
	}

	/**
	 * Number of template PUTs received, replacements included.
	 */
	public synchronized int templatePuts() {
		return templatePuts;
	}

	/**
	 * Adds a document to the index, creating the index if needed, e.g. to plant an old daily index.
	 */
	public synchronized void index(String index, String documentJson) {
		indices.computeIfAbsent(index, name -> new ArrayList<>()).add(documentJson);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String[] parts = path.substring(1).split("/");
		try {
			if (path.equals("/") && method.equals("HEAD")) {
				send(exchange, 200, null);
			} else if (path.equals("/") && method.equals("GET")) {
				send(exchange, 200, "{\"name\":\"stub\",\"cluster_name\":\"elasticsearch\",\"cluster_uuid\":\"stub\","
						+ "\"version\":{\"number\":\"7.15.2\",\"build_flavor\":\"default\",\"build_type\":\"tar\","
						+ "\"build_hash\":\"stub\",\"build_date\":\"2021-11-04T14:04:42.515624022Z\",\"build_snapshot\":false,"
						+ "\"lucene_version\":\"8.9.0\",\"minimum_wire_compatibility_version\":\"6.8.0\","
						+ "\"minimum_index_compatibility_version\":\"6.0.0-beta1\"},\"tagline\":\"You Know, for Search\"}");
			} else if (path.equals("/_bulk") && method.equals("POST")) {
				send(exchange, 200, bulk(body));
			} else if (parts.length == 2 && parts[0].equals("_template")) {
				template(exchange, method, parts[1], body);
			} else if (path.matches("/_cat/indices(/[^/]*)?") && method.equals("GET")) {
				send(exchange, 200, catIndices(parts.length == 3 ? parts[2] : "*"));
			} else if (parts.length == 1 && method.equals("DELETE")) {
				// Only an exact index name is deleted; Elasticsearch 7 also expands wildcards and
				// comma-separated lists.
				if (indices.remove(parts[0]) != null) {
					send(exchange, 200, ACKNOWLEDGED);
				} else {
					send(exchange, 404, error("index_not_found_exception", "no such index [" + parts[0] + "]", 404));
				}
			} else {
				send(exchange, 400, error("illegal_argument_exception", "no handler found for uri [" + path + "] and method [" + method + "]", 400));
			}
		} catch (RuntimeException badRequest) {
			send(exchange, 400, error("parse_exception", String.valueOf(badRequest), 400));
		}
	}

	/**
	 * Index actions only: an action line naming the _index, then the document source line.
	 */
	private String bulk(String body) {
		long start = System.nanoTime();
		StringJoiner items = new StringJoiner(",");
		String[] lines = body.split("\n");
		for (int i = 0; i + 1 < lines.length; i += 2) {
			// Every action line is taken as an index action and the line after it as its source,
			// unlike Elasticsearch, where a delete action has no source line and create and update
			// act differently.
			Matcher index = INDEX_NAME.matcher(lines[i]);
			if (!index.find()) {
				throw new IllegalArgumentException("no _index in bulk action " + lines[i]);
			}
			index(index.group(1), lines[i + 1]);
			// The _id is the document's position in its index, and any _id in the action line is
			// ignored, unlike Elasticsearch, which keeps a given _id and otherwise generates a
			// random one.
			int seqNo = indices.get(index.group(1)).size() - 1;
			items.add("{\"index\":{\"_index\":\"" + index.group(1) + "\",\"_type\":\"_doc\",\"_id\":\"" + seqNo
					+ "\",\"_version\":1,\"result\":\"created\",\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0},"
					+ "\"_seq_no\":" + seqNo + ",\"_primary_term\":1,\"status\":201}}");
		}
		return "{\"took\":" + (System.nanoTime() - start) / 1_000_000 + ",\"errors\":false,\"items\":[" + items + "]}";
	}

	private void template(HttpExchange exchange, String method, String name, String body) throws IOException {
		String template = templates.get(name);
		switch (method) {
			case "HEAD" -> send(exchange, template == null ? 404 : 200, null);
			case "GET" -> send(exchange, template == null ? 404 : 200, template == null ? "{}" : "{\"" + name + "\":" + template + "}");
			case "PUT" -> {
				// The body is stored without any check, unlike Elasticsearch, which rejects an
				// invalid template.
				templates.put(name, body);
				templatePuts++;
				send(exchange, 200, ACKNOWLEDGED);
			}
			// DELETE also ends here with 405, unlike Elasticsearch, which removes the template.
			default -> send(exchange, 405, error("illegal_argument_exception", "method [" + method + "] not allowed", 405));
		}
	}

	/**
	 * Index names matching the comma separated wildcard pattern, with store.size in bytes counted
	 * from the documents' sources.
	 */
	private String catIndices(String pattern) {
		StringJoiner rows = new StringJoiner(",");
		indices.forEach((index, documents) -> {
			for (String part : pattern.split(",")) {
				if (index.matches(("\\Q" + part + "\\E").replace("*", "\\E.*\\Q"))) {
					long size = documents.stream().mapToLong(document -> document.getBytes(StandardCharsets.UTF_8).length).sum();
					// Rows are always JSON, unlike Elasticsearch, which answers with a text table
					// unless format=json is given.
					rows.add("{\"index\":\"" + index + "\",\"store.size\":\"" + size + "\"}");
					break;
				}
			}
		});
		return "[" + rows + "]";
	}

	private static String error(String type, String reason, int status) {
		reason = reason.replace("\\", "\\\\").replace("\"", "\\\"");
		return "{\"error\":{\"root_cause\":[{\"type\":\"" + type + "\",\"reason\":\"" + reason + "\"}],\"type\":\"" + type
				+ "\",\"reason\":\"" + reason + "\"},\"status\":" + status + "}";
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
		if (json == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}
}
