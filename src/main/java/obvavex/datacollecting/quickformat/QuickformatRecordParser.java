/*
 * Feeds chunks of quickformat text through a line buffer and hands each finished record to the
 * RecordConstructor, storing non-null results in DataStorage. The first line that is neither blank
 * nor a "#" comment must be a format id, and the second is kept as the source name. After that,
 * format "1" gathers multi-line records split by "---" lines, while any other format makes each
 * line its own record. A null chunk marks end of data.
 */
package obvavex.datacollecting.quickformat;

import obvavex.datacollecting.DataStorage;
import obvavex.datacollecting.Record;
import obvavex.datacollecting.RecordConstructor;
import obvavex.datacollecting.RecordParser;

public class QuickformatRecordParser implements RecordParser{

	/**
	 * Matched by exact equality against the whole trimmed line, so the order here has no effect.
	 */
	static final String[] VALIDFORMATIDS = {
		"1",
		"2.1",
		"2.2",
		"2",
		"3.1",
		"3",
		"4.1",
		"4.2",
		"4.3",
		"4.4",
		"4.5",
		"4"
	};

	
	private RecordConstructor recordConstructor;
	private DataStorage dataStorage;
	private StringBuffer buffer;
	private StringBuffer recordBuffer;
	
	private String format = null;
	private String sourceName = null;
	private boolean endOfData = false; 
	
	public QuickformatRecordParser(
			RecordConstructor recordConstructor,
			DataStorage dataStorage) 
	{
		this.recordConstructor = recordConstructor;
		this.dataStorage = dataStorage;
		buffer = new StringBuffer();
		recordBuffer = new StringBuffer();
	}
	
	public void putData(String data) {
		if (data != null) {
			buffer.append(data);
		} else {
			endOfData = true;
			// The added newline ends any final partial line, so parseRecord still passes it to
			// parseLine.
			buffer.append("\n");
		}
		parseRecord();
	}
	
	private void parseRecord() {
		int lineEnd;
		while ((lineEnd = buffer.indexOf("\n")) != -1) {
		    parseLine(lineEnd);
		}
	}
	
	private void parseLine(int endPos) {
		String prevline = buffer.substring(0, endPos);
		buffer.delete(0, endPos + 1);
		String line = prevline.trim();
		if (line.startsWith("#") || line.length() == 0) {
			// At end of data, flush the pending format 1 record
			if (endOfData && buffer.length()==0 && "1".equals(format)
					&& recordBuffer.length() != 0)
			{
				String recordData = new String (recordBuffer);
        		Record record = recordConstructor.constructRecord(recordData);
        		if (record != null) {
        			dataStorage.addRecord(record, recordData);
        		}
			}
			return;
		}
		
		if (format == null) {
			for (int i = 0; i < VALIDFORMATIDS.length; i++) {
				if (line.equals(VALIDFORMATIDS[i])) {
					format = line;
					break;
				}
			}
			if (format == null) {
				throw new IllegalArgumentException(
					"No valid format tag found in quickformat data");
			}
		} else if (sourceName == null) {
			sourceName = line;
		} else if (format.equals("1")) {
			if (line.equals("---") || (endOfData && this.buffer.length()==0)) {
				if (endOfData) recordBuffer.append(line + "\n");
				if (recordBuffer.length() != 0) {
					String recordData = new String (recordBuffer);
            		Record record = recordConstructor.constructRecord(recordData);
            		if (record != null) {
            			dataStorage.addRecord(record, recordData);
            		}
            		recordBuffer.delete(0, recordBuffer.length());
				}
			}
			// Runs after the flush, so the "---" that closed one record starts the next record's
			// buffer, where the constructor skips it.
			recordBuffer.append(line + "\n");
		} else {
			// The constructor gets the format id joined to the line, e.g. format "2.1" and line
			// "abc" give "2.1abc", while storage gets the bare line.
			Record record =
				recordConstructor.constructRecord(format + line);
			if (record != null) {
				dataStorage.addRecord(record, line);
			}
		}
	}
}
