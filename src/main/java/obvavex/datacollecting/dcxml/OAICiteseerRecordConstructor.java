package obvavex.datacollecting.dcxml;

import obvavex.datacollecting.Record;
import obvavex.datacollecting.RecordConstructor;

/**
 * Constructs the record from original citeseer-format.
 * See DCXMLRecordConstructWorker
 */
public class OAICiteseerRecordConstructor implements RecordConstructor {

	/** The worker functionality is also used with dcxml-format.
	*
	*/
	private DCXMLRecordConstructWorker constructor;

	/**
   * Creates a new OAICiteseerRecordConstructor and initiates the worker class
	 */
	public OAICiteseerRecordConstructor() {
		// Each constructor owns its own worker because the worker keeps parse state in fields.
		constructor = new DCXMLRecordConstructWorker();
	}
	/**
	 * This interface demands to have an constructRecord used in reconstructing
	 * records from original XMLs.
	 *
	 * @param xmlIn The original XML (more or less).
	 * @return the record (will be sent to storer)
	 * @throws IllegalArgumentException Should be thrown when there is problems parsing the original XML.
	 */
	public Record constructRecord(String xmlIn) throws IllegalArgumentException {
		// Returns null, rather than throwing, when the XML does not parse.
		return constructor.constructRecord(xmlIn, DCXMLRecordConstructWorker.RECORD_CITESEER);
	}
}
