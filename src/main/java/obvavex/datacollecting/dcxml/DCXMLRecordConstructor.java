package obvavex.datacollecting.dcxml;

import obvavex.datacollecting.Record;
import obvavex.datacollecting.RecordConstructor;

/**
 * Constructs the record from the dcxml -format.
 * See DCXMLRecordConstructWorker
 */
public class DCXMLRecordConstructor implements RecordConstructor{

	/** The worker functionality is also used with citeseer-format.
	*
	*/
	private DCXMLRecordConstructWorker constructor;

	/**
   * Creates a new DCXMLRecordConstructor and initiates the worker class
	 */
	public DCXMLRecordConstructor() {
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
		return constructor.constructRecord(xmlIn, DCXMLRecordConstructWorker.RECORD_DCXML);
	}
}
