package rs.zendenix.icmynet.elastic;

/**
 * Daily Elasticsearch indices written by the service, with the index template each one uses.
 */
public enum ElasticEntropyIndicesConstants {
	/**
	 * ElasticIndexManager reads the date after the last '_' of a name, so each prefix must end in
	 * '_' with no other text before the date.
	 */
	SYSLOG_MESSAGE("syslog_message_", "syslog_message_template", 1),
	SEVERITY_EXPORTER_COUNTER("severity_exporter_counter_", "severity_exporter_counter_template", 1);

	private final String indexPrefix;
	private final String templateName;
	private final Integer templateVersion;

	ElasticEntropyIndicesConstants(String indexPrefix, String templateName, Integer templateVersion) {
		this.indexPrefix = indexPrefix;
		this.templateName = templateName;
		this.templateVersion = templateVersion;
	}

	/**
	 * Prefix of the daily index names, followed by the yyyyMMdd date.
	 */
	public String getIndexPrefix() {
		return indexPrefix;
	}

	/**
	 * Pattern matching all daily indices, e.g. syslog_message_*.
	 */
	public String getIndexName() {
		return indexPrefix + "*";
	}

	public String getTemplateName() {
		return templateName;
	}

	/**
	 * Raising it makes the writer replace the stored template on its next start.
	 */
	public Integer getTemplateVersion() {
		return templateVersion;
	}
}
