/*
 * Adapts an OAI-PMH repository to the DataSource interface. Each update starts a fresh ListRecords
 * harvest in the oai_dc format and streams its record markup to the parser in slices of PART_SIZE
 * characters.
 */
package obvavex.datacollecting.oaipmh;

import java.util.Properties;

import obvavex.datacollecting.DataSource;
import obvavex.datacollecting.DataSourceException;
import obvavex.datacollecting.RecordParser;

public class OAIPMHDataSource implements DataSource {

	private RecordParser recordParser;
	private String baseURL;
	private String metadataPrefix;
	private String updated;
	private final int PART_SIZE = 100;
	
	public OAIPMHDataSource(Properties parameters,
			RecordParser recordParser)  throws DataSourceException
	{
		metadataPrefix = "oai_dc";
		
		if(parameters == null) {
			throw new DataSourceException("parameters missing");
		}
		baseURL = parameters.getProperty("location");
		if(baseURL == null) {
			throw new DataSourceException("parameter baseURL missing");
		}
		// Optional. When present it becomes the from argument, so only records changed since then
		// are requested; otherwise the full set is harvested.
		updated = parameters.getProperty("updated");
		this.recordParser = recordParser;
		if(this.recordParser == null) {
			throw new DataSourceException("parameter recordParser is null");
		}
	}
	
	public void update() throws DataSourceException {
		ListRecords records = null;
		try {
			records = new ListRecords(baseURL, metadataPrefix, updated);
		} catch (OAIPMHException e) {
			// Only the message is carried over; the cause is dropped.
			throw new DataSourceException(e.getMessage());
		}
		
		try {
			for(String part = records.nextPart(PART_SIZE);
				part != null;
				part = records.nextPart(PART_SIZE))
			{
				recordParser.putData( part );
			}
		} catch (OAIPMHException e) {
			throw new DataSourceException(e.getMessage());
		}
	}
}
