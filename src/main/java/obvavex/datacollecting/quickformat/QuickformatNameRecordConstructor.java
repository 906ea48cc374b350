package obvavex.datacollecting.quickformat;

import obvavex.datacollecting.Record;
import obvavex.datacollecting.RecordConstructor;

/**
 * Constructs a record from one line of a quickformat name file, prefixed
 * with the format id of the file (as QuickformatRecordParser hands it on).
 */
public class QuickformatNameRecordConstructor implements RecordConstructor{

	// the field names of QuickformatRecordParser.VALIDFORMATIDS ("1" is the document format)
	private static final String[] TYPENAMES = {
		null,
		"nameqf:person",
		"nameqf:organization",
		"nameqf:actorUnknown",
		"nameqf:publisher",
		"nameqf:roleUnknown",
		"nameqf:magazine",
		"nameqf:conference",
		"nameqf:publicationSet",
		"nameqf:reportSet",
		"nameqf:database",
		"nameqf:channelUnknown"
	};

	public Record constructRecord(String data)
		throws IllegalArgumentException
	{
		for (int i = 1; i < TYPENAMES.length; i++) {
			String type = QuickformatRecordParser.VALIDFORMATIDS[i];
			if (data.startsWith(type)) {
				// name¤internal id¤...: administrating organisation|subject,subject
				String value = data.substring(type.length());
				String name = value.split("[¤:|]", 2)[0].trim();
				Record record = new Record(name);
				record.setField(TYPENAMES[i], value);
				return record;
			}
		}
		return null;
	}
}
