/*
 * Turns one block of newline-terminated text into a Record. An optional leading "---" line is
 * dropped, and the next line becomes both the record ID and its "documentqf:identifier" field.
 * Each later line that starts with a digit 1 to 9 is stored under the TYPENAMES entry at that
 * digit's index. getLineFromBuffer consumes dataBuffer one line at a time, so text after the last
 * newline is never read.
 */
package obvavex.datacollecting.quickformat;

import obvavex.datacollecting.Record;
import obvavex.datacollecting.RecordConstructor;

public class QuickformatDocumentRecordConstructor implements RecordConstructor{

	StringBuffer dataBuffer;
	int lineBreakPos;
	/**
	 * Parallel to TYPENAMES by index; every entry is one character, so "12x" stores "2x" as
	 * documentqf:creator.
	 */
	private static final String[] VALIDTYPES = {
		"1",
		"2",
		"3",
		"4",
		"5",
		"6",
		"7",
		"8",
		"9"
	};
	private static final String[] TYPENAMES = {
		"documentqf:creator",
		"documentqf:title",
		"documentqf:publisher",
		"documentqf:publication",
		"documentqf:publishedYear",
		"documentqf:referenceIdentifier",
		"documentqf:isReferencedBy",
		"documentqf:references",
		"documentqf:keywords"
	};
	
	public QuickformatDocumentRecordConstructor() {
		super();
	}

	public Record constructRecord(String data)
		throws IllegalArgumentException
	{
		dataBuffer = new StringBuffer(data);
		Record record = null;
		String line = getLineFromBuffer();
		// Skip the record separator line
		if (line != null && line.equals("---")) {
			line = getLineFromBuffer();
		}
		if (line != null) {
			record = new Record(line);
		    record.setField("documentqf:identifier", line);
		}
		
		while ((line = getLineFromBuffer()) != null) {
		    if (line.trim().length() > 1) {
			    for (int i = 0; i < VALIDTYPES.length; i++) {
			    	if (line.startsWith(VALIDTYPES[i])) {
			    		String type = VALIDTYPES[i];
			    		// Takes the rest of the untrimmed line, so "2 Title" stores " Title" as
			    		// documentqf:title; a lone digit never gets here because of the length
			    		// test above.
			    		String value = line.substring(type.length());
		    	    	record.setField(TYPENAMES[i], value);
		    	    	break;
			    	}
			    }
		    }
		}
		return record;
	}

	private String getLineFromBuffer() {
		lineBreakPos = dataBuffer.indexOf("\n");
		if (lineBreakPos != -1) {
			String line = dataBuffer.substring(0, lineBreakPos);
			dataBuffer.delete(0, lineBreakPos + 1);
			return line;
		}
		return null;
	}

}
