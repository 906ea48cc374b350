/*
 * Maps a quickformat Record onto a new Record with the same ID by walking its field names and
 * translating each known one. Each "documentqf:" value is split on "¤", and each part is written
 * to a fixed target field. Creator and publisher parts take a field-name prefix from
 * Tools.canonizeActor, years pass through Tools.canonizeDate and keywords through
 * Tools.canonizeGeneric. Each "nameqf:" value goes through parseNameqf: its first actor name goes
 * into a type-specific field, and setOtherFields writes the other names, the administrating
 * organization and the subjects. Field names that match no branch are dropped.
 */
package obvavex.datacollecting.quickformat;

import java.util.HashSet;
import java.util.Vector;

import obvavex.datacollecting.Record;
import obvavex.datacollecting.TransformException;
import obvavex.datacollecting.Transformer;
import obvavex.util.Tools;

public class QuickformatTransformer implements Transformer {

	public QuickformatTransformer() {
		super();
	}

	public Record transform(Record qfRecord) throws TransformException{
		if (qfRecord != null) {
			Record dcRecord = new Record(qfRecord.getID());
			Vector<String> values;
            // Field names arrive in HashSet order, so the order in which target fields are first
            // written is not fixed.
            for (String type : (HashSet<String>) qfRecord.getFieldNames()) {
				if (type.equals("documentqf:identifier")) {
					values = (Vector<String>) qfRecord.getField("documentqf:identifier");
					for (String val: values) {
						if (val != null) {
							// Splitting "A¤B" yields "A" and "B", each written as its own
							// SisäinenTunniste value; a value without "¤" is written whole.
							String[] parts = val.split("¤");
							for (int j = 0; j < parts.length; j++) {
								dcRecord.setField("SisäinenTunniste", parts[j]);
							}
						}
					}
				} else if (type.equals("documentqf:creator")) {
					values = (Vector<String>) qfRecord.getField("documentqf:creator");
					for (String val: values) {
						if (val != null) {
							String[] parts = val.split("¤");
							for (int j = 0; j < parts.length; j++) {
								// Only the first element of canonizeActor's result is used, as a
								// prefix to the field name; the part itself is stored as written.
								String[] canon = Tools.canonizeActor(parts[j], Tools.ACTOR_OTHER);
								dcRecord.setField(canon[0] + "Tekijä", parts[j]);
							}
						}
					}
				} else if (type.equals("documentqf:title")) {
					values = (Vector<String>) qfRecord.getField("documentqf:title");
					for (String val: values) {
						if (val != null) {
							String[] parts = val.split("¤");
							for (int j = 0; j < parts.length; j++) {
								dcRecord.setField("Nimeke", parts[j]);
							}
						}
					}
				} else if (type.equals("documentqf:publisher")) {
					values = (Vector<String>) qfRecord.getField("documentqf:publisher");
					for (String val: values) {
						if (val != null) {
							String[] parts = val.split("¤");
							for (int j = 0; j < parts.length; j++) {
								// As with creators, the canonized form only picks the field-name
								// prefix, and the stored value is the raw part.
								String[] canon = Tools.canonizeActor(parts[j], Tools.ACTOR_OTHER);
								dcRecord.setField(canon[0] + "Julkaisija", parts[j]);
							}
						}
					}
				} else if (type.equals("documentqf:publication")) {
					values = (Vector<String>) qfRecord.getField("documentqf:publication");
					for (String val: values) {
						String[] parts = val.split("¤");
						if (val != null) {
							for (int j = 0; j < parts.length; j++) {
								dcRecord.setField("JulkaisuNimi", parts[j]);
							}
						}
					}
				} else if (type.equals("documentqf:publishedYear")) {
					values = (Vector<String>) qfRecord.getField("documentqf:publishedYear");
					for (String val: values) {
						String[] parts = val.split("¤");
						if (val != null) {
							for (int j = 0; j < parts.length; j++) {
								// Parts for which canonizeDate returns null are left out.
								String val2 = Tools.canonizeDate(parts[j]);
								if (val2 != null) {
									dcRecord.setField("Julkaisupäivämäärä", val2);
								}
							}
						}
					}
				} else if (type.equals("documentqf:referenceIdentifier")) {
					values = (Vector<String>) qfRecord.getField("documentqf:referenceIdentifier");
					for (String val: values) {
						if (val != null) {
							String[] parts = val.split("¤");
							for (int j = 0; j < parts.length; j++) {
								dcRecord.setField("Viittaustunniste", parts[j]);
							}
						}
					}
				} else if (type.equals("documentqf:isReferencedBy")) {
					values = (Vector<String>) qfRecord.getField("documentqf:isReferencedBy");
					for (String val: values) {
						String[] parts = val.split("¤");
						for (int j = 0; j < parts.length; j++) {
							dcRecord.setField("Viitattu", parts[j]);
						}
					}
				} else if (type.equals("documentqf:references")) {
					values = (Vector<String>) qfRecord.getField("documentqf:references");
					for (String val: values) {
						if (val != null) {
							String[] parts = val.split("¤");
							for (int j = 0; j < parts.length; j++) {
								dcRecord.setField("Viittaava", parts[j]);
							}
						}
					}
				} else if (type.equals("documentqf:keywords")) {
					values = (Vector<String>) qfRecord.getField("documentqf:keywords");
					for (String val: values) {
						if (val != null) {
							String[] parts = val.split("¤");
							for (int j = 0; j < parts.length; j++) {
								// Each keyword part is stored after canonizeGeneric, not as
								// written.
								dcRecord.setField("Hakusanat", Tools.canonizeGeneric(parts[j]));
							}
						}
					}
				} else if (type.equals("nameqf:actorUnknown")) {
					values = (Vector<String>) qfRecord.getField("nameqf:actorUnknown");
					for (String val: values) {
						if (val != null) {
							// Only the first actor name goes to TuntematonToimija, and
							// setOtherFields adds the rest; the later nameqf branches repeat this
							// pattern with another target field.
							Vector fields = parseNameqf(val);
							dcRecord.setField("TuntematonToimija", ((String[]) fields.elementAt(0))[0]);
							setOtherFields(fields, dcRecord);
						}
					}
				} else if (type.equals("nameqf:person")) {
					values = (Vector<String>) qfRecord.getField("nameqf:person");
					for (String val: values) {
						if (val != null) {
							Vector fields = parseNameqf(val);
							dcRecord.setField("HenkilöToimija", ((String[]) fields.elementAt(0))[0]);
							setOtherFields(fields, dcRecord);
						}
					}
				} else if (type.equals("nameqf:organization")) {
					values = (Vector<String>) qfRecord.getField("nameqf:organization");
					for (String val: values) {
						if (val != null) {
							Vector fields = parseNameqf(val);
							dcRecord.setField("OrganisaatioToimija", ((String[]) fields.elementAt(0))[0]);
							setOtherFields(fields, dcRecord);
						}
					}
				} else if (type.equals("nameqf:roleUnknown")) {
					values = (Vector<String>) qfRecord.getField("nameqf:roleUnknown");
					for (String val: values) {
						if (val != null) {
							Vector fields = parseNameqf(val);
							dcRecord.setField("JokuRooli", ((String[]) fields.elementAt(0))[0]);
							setOtherFields(fields, dcRecord);
						}
					}
				} else if (type.equals("nameqf:publisher")) {
					values = (Vector<String>) qfRecord.getField("nameqf:publisher");
					for (String val: values) {
						if (val != null) {
							Vector fields = parseNameqf(val);
							dcRecord.setField("JokuJulkaisija", ((String[]) fields.elementAt(0))[0]);
							setOtherFields(fields, dcRecord);
						}
					}
				} else if (type.equals("nameqf:channelUnknown")) {
					values = (Vector<String>) qfRecord.getField("nameqf:channelUnknown");
					for (String val: values) {
						if (val != null) {
							Vector fields = parseNameqf(val);
							dcRecord.setField("JokuKanava", ((String[]) fields.elementAt(0))[0]);
							setOtherFields(fields, dcRecord);
						}
					}
				} else if (type.equals("nameqf:magazine")) {
					values = (Vector<String>) qfRecord.getField("nameqf:magazine");
					for (String val: values) {
						if (val != null) {
							Vector fields = parseNameqf(val);
							dcRecord.setField("LehtiKanava", ((String[]) fields.elementAt(0))[0]);
							setOtherFields(fields, dcRecord);
						}
					}
				} else if (type.equals("nameqf:conference")) {
					values = (Vector<String>) qfRecord.getField("nameqf:conference");
					for (String val: values) {
						if (val != null) {
							Vector fields = parseNameqf(val);
							dcRecord.setField("KonferenssiKanava", ((String[]) fields.elementAt(0))[0]);
							setOtherFields(fields, dcRecord);
						}
					}
				} else if (type.equals("nameqf:publicationSet")) {
					values = (Vector<String>) qfRecord.getField("nameqf:publicationSet");
					for (String val: values) {
						if (val != null) {
							Vector fields = parseNameqf(val);
							dcRecord.setField("JulkaisusarjaKanava", ((String[]) fields.elementAt(0))[0]);
							setOtherFields(fields, dcRecord);
						}
					}
				} else if (type.equals("nameqf:reportSet")) {
					values = (Vector<String>) qfRecord.getField("nameqf:reportSet");
					for (String val: values) {
						if (val != null) {
							Vector fields = parseNameqf(val);
							dcRecord.setField("RaporttisarjaKanava", ((String[]) fields.elementAt(0))[0]);
							setOtherFields(fields, dcRecord);
						}
					}
				} else if (type.equals("nameqf:database")) {
					values = (Vector<String>) qfRecord.getField("nameqf:database");
					for (String val: values) {
						if (val != null) {
							Vector fields = parseNameqf(val);
							dcRecord.setField("TietokantaKanava", ((String[]) fields.elementAt(0))[0]);
							setOtherFields(fields, dcRecord);
						}
					}
				}
			} 
			return dcRecord;
		} else {
			// A null input record raises TransformException instead of producing an empty record.
			throw new TransformException();
		}
	}
	
	// Returns [actor names, administrating organization, subjects]
	private static Vector parseNameqf(String val) {
		// Example: for "A¤B: Org|s1,s2", the subjects ["s1","s2"] are added first, then "Org" is
		// inserted at index 0, then ["A","B"] at index 0, giving [names, "Org", subjects]. Each
		// insert at 0 pushes earlier entries right, which is why the slots are filled in reverse.
		Vector fields = new Vector();
		
		String[] nameAndSubjects = val.split("\\|");
		// Only the text between the first and second "|" is read, and subjects are not trimmed, so
		// "s1, s2" gives " s2". For "A|", split drops the trailing empty string, so the subjects
		// slot is null.
		if (nameAndSubjects.length > 1) {
			String addInfo = nameAndSubjects[1];
			String[] subjects = addInfo.split(",");
			fields.add(0, subjects);
		} else {
			fields.add(0, null);
		}
		
		String[] parts = nameAndSubjects[0].split(": ");
		
		// Only the text between the first and second ": " becomes the organization; with no ": "
		// the slot holds null, which setOtherFields checks.
		if (parts.length > 1) {
			String info = parts[1];
			fields.add(0, info);
		} else {
			fields.add(0, null);
		}
	
		String actorDescr = parts[0];
		// "A¤B" yields "A" as the primary name and "B" as an extra one; with no "¤" the array has
		// a single element.
		String[] actorNames = actorDescr.split("¤");
		fields.add(0, actorNames);
		
		return fields;
	}
	
    private static void setOtherFields(Vector fields, Record record) {
        // Starts at index 1 because the caller already stored the first name; extra names go to
        // SisäinenTunniste after canonizeGeneric, so a single-name value adds nothing here.
        String[] actorNames = (String[]) fields.elementAt(0);
        for (int i = 1; i < actorNames.length; i++) {
	        record.setField("SisäinenTunniste", Tools.canonizeGeneric(actorNames[i]));
        }
		
		if (fields.elementAt(1) != null) {
	        record.setField("OrganisaatioHallinnoija", (String) fields.elementAt(1));
		}
		
		if (fields.elementAt(2) != null) {
			String[] subjects = (String[]) fields.elementAt(2);
			// Each comma-separated subject becomes its own Aihe value after canonizeGeneric.
			for (int i = 0; i < subjects.length; i++) {
	            record.setField("Aihe", Tools.canonizeGeneric(subjects[i]));
			}
		}
    }
}
