package obvavex.datacollecting;

/**
 * Describes a data source whose records are stored in the raw-data database.
 */
public class DataSourceDescription {
	/**
	 * Id of the data source (DataRecord.source in the raw-data database).
	 */
	private String id;

	/**
	 * Format of the records, such as "quick_format_name".
	 */
	private String dataFormat;

	/**
	 * @param id the id string of the data source.
	 * @param location where the source is read from.
	 * @param dataFormat format of the records.
	 * @param protocol the protocol the source is read with.
	 * @param updated date of the last harvest.
	 * @param active whether the source is harvested.
	 */
	public DataSourceDescription(String id, String location, String dataFormat,
			int protocol, String updated, boolean active) {
		this.id = id;
		this.dataFormat = dataFormat;
	}

	public String getId() {
		return id;
	}

	public String getDataFormat() {
		return dataFormat;
	}
}
