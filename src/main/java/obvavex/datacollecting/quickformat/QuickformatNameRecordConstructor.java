package obvavex.datacollecting.quickformat;

import obvavex.datacollecting.Record;
import obvavex.datacollecting.RecordConstructor;

/**
 * Constructs a record from one line of a quickformat name file, prefixed
 * with the format id of the file (as QuickformatRecordParser hands it on).
 */
public class QuickformatNameRecordConstructor implements RecordConstructor{

	// the longer ids first, as QuickformatRecordParser lists them
	private static final String[] VALIDTYPES = {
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
	private static final String[] TYPENAMES = {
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
		for (int i = 0; i < VALIDTYPES.length; i++) {
			if (data.startsWith(VALIDTYPES[i])) {
				// name¤internal id¤...: administrating organisation|subject,subject
				String value = data.substring(VALIDTYPES[i].length());
				String name = value.split("[¤:|]", 2)[0].trim();
				Record record = new Record(name);
				record.setField(TYPENAMES[i], value);
				return record;
			}
		}
		return null;
	}
}
