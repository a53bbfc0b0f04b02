package rs.zendenix.icmynet.manager.elastic;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.DeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;

/**
 * Lists, sizes and deletes daily indices, named prefix + yyyyMMdd, through the given client.
 */
public class ElasticIndexManager {
	/**
	 * STRICT with uuuu rejects days that do not exist, such as a 30th of February, so such names
	 * count as undated.
	 */
	private static final DateTimeFormatter SUFFIX_FORMAT = DateTimeFormatter.ofPattern("uuuuMMdd")
			.withResolverStyle(ResolverStyle.STRICT);

	private final RestHighLevelClient client;

	public ElasticIndexManager(RestHighLevelClient client) {
		this.client = client;
	}

	/**
	 * Indices matching the pattern whose date suffix is before the given date.
	 */
	public List<String> getNetflowIndicesOlderThan(LocalDate date, String pattern) throws IOException {
		List<String> older = new ArrayList<>();
		// The map is sorted, so the result comes oldest first. Indices dated on the given day
		// itself are not included.
		getAllNetflowIndicesWithDates(pattern).forEach((indexDate, indices) -> {
			if (indexDate.isBefore(date)) {
				older.addAll(indices);
			}
		});
		return older;
	}

	/**
	 * Fails with an ElasticsearchStatusException if there is no such index.
	 */
	public void deleteIndex(String index) throws IOException {
		client.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
	}

	/**
	 * Sum of store.size, replicas included, of the indices matching the pattern.
	 */
	public long getTotalSizeOnDisk(String pattern) throws IOException {
		return getSizeOnDiskByIndex(pattern).values().stream().mapToLong(Long::longValue).sum();
	}

	/**
	 * Indices matching the pattern grouped by their date suffix, oldest first; indices without a
	 * yyyyMMdd suffix are left out.
	 */
	public Map<LocalDate, List<String>> getAllNetflowIndicesWithDates(String pattern) throws IOException {
		Map<LocalDate, List<String>> byDate = new TreeMap<>();
		for (String index : getSizeOnDiskByIndex(pattern).keySet()) {
			try {
				// The suffix is everything after the last '_'. A name without '_' is parsed whole.
				LocalDate date = LocalDate.parse(index.substring(index.lastIndexOf('_') + 1), SUFFIX_FORMAT);
				byDate.computeIfAbsent(date, d -> new ArrayList<>()).add(index);
			} catch (DateTimeParseException notDated) {
				// not a daily index
			}
		}
		return byDate;
	}

	/**
	 * Store size in bytes of each index matching the pattern, from _cat/indices; 0 when the
	 * size is not known (e.g. a closed index).
	 */
	public Map<String, Long> getSizeOnDiskByIndex(String pattern) throws IOException {
		Request request = new Request("GET", "/_cat/indices/" + pattern);
		request.addParameter("format", "json");
		// bytes=b makes store.size a plain byte count that parseLong can read.
		request.addParameter("bytes", "b");
		// Only these two columns come back, under the same keys read below.
		request.addParameter("h", "index,store.size");
		// A TreeMap keeps the indices sorted by name.
		Map<String, Long> sizes = new TreeMap<>();
		try (InputStream content = client.getLowLevelClient().performRequest(request).getEntity().getContent();
				XContentParser parser = XContentType.JSON.xContent().createParser(NamedXContentRegistry.EMPTY,
						DeprecationHandler.THROW_UNSUPPORTED_OPERATION, content)) {
			for (Object row : parser.list()) {
				Map<?, ?> columns = (Map<?, ?>) row;
				Object size = columns.get("store.size");
				sizes.put((String) columns.get("index"), size == null ? 0 : Long.parseLong(size.toString()));
			}
		}
		return sizes;
	}
}
