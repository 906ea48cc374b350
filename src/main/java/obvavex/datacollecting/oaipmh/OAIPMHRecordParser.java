/*
 * Buffers incoming text and turns each complete record element into a Record through the
 * RecordConstructor. Each Record is stored in DataStorage together with its raw markup.
 */
package obvavex.datacollecting.oaipmh;

import obvavex.datacollecting.DataStorage;
import obvavex.datacollecting.Record;
import obvavex.datacollecting.RecordConstructor;
import obvavex.datacollecting.RecordParser;


public class OAIPMHRecordParser implements RecordParser {

	private RecordConstructor recordConstructor;
	private DataStorage dataStorage;
	
	private StringBuffer buffer;

	public OAIPMHRecordParser(RecordConstructor recordConstructor,
			DataStorage dataStorage)
	{
		this.recordConstructor = recordConstructor;
		this.dataStorage = dataStorage;
		buffer = new StringBuffer();
	}

	/**
	 * A null argument adds nothing but still flushes any complete records. Text of a record that
	 * has not closed yet stays buffered, so "<record><a>1" yields nothing until "</a></record>"
	 * arrives.
	 */
	public void putData(String records){
		
		if(records != null)
			buffer.append(records);
		String thisRecord = extractRecord();
		while(thisRecord != null) {
			try {
				Record rec = recordConstructor.constructRecord(thisRecord);
				if(rec != null) {
					dataStorage.addRecord(rec, thisRecord);
				}
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
				// Any failure ends the call after printing, with no message or cause attached.
				throw new IllegalArgumentException();
			}
			thisRecord = extractRecord();
		}
	}
	
	private String extractRecord(){
		String record = "";
		String beg = "<record>";
		String end = "</record>";
		int startIndex = buffer.indexOf( beg );
		int endIndex = buffer.indexOf( end );
		if ( startIndex >= 0 && endIndex >= 0  ) {
			record = buffer.substring(startIndex, endIndex + end.length());
			buffer.delete(startIndex, endIndex + end.length());
		}
		else
			return null;
		return record;
	}

}
