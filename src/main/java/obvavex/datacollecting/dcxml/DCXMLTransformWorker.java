/*
 * Builds a new Record with the same id whose fields carry the target vocabulary's names, filled
 * from a harvested Dublin Core or citeseer-style Record. Each input key is matched against a fixed
 * chain of names, and its values are either copied or passed through a Tools canonizer; null
 * values are skipped. Keys outside the chain are dropped. Date values are collected during the
 * loop and written once after it, which lets dc:issued win over dc:date whatever order the keys
 * arrive in. The actorFormat argument reaches only the Tools actor helpers.
 */
package obvavex.datacollecting.dcxml;

import java.util.HashSet;
import java.util.Vector;

import obvavex.datacollecting.Record;
import obvavex.util.Tools;

/**
 * Contains the functionality of transformations from DCXML to WRITTEN format
 *
 * @see obvavex.datacollecting.Transformer
 */
public class DCXMLTransformWorker {
	/**
	 * Private, so the class is reached only through its static transform method.
	 */
	private DCXMLTransformWorker () {}

	/**
	 * This interface demands to have transform metohod used in transformation
	 * of records.
	 *
	 * @see obvavex.datacollecting.Transformer
	 * @param in The original Record
	 * @param actorFormat Format of the actor names, passed on to Tools: Tools.ACTOR_OTHER from DCXMLTransformer, Tools.ACTOR_CITESEER from OAICiteseerTransformer.
	 * @return The transformed record.
	 */
	protected static Record transform(Record in, int actorFormat) {
		// Integrated fictional record
		Record out = new Record(in.getID());

		// Needed for handling the date-field
		boolean dateUsed = false,
			issuedUsed = false;
		// Holds the chosen date values; it stays empty unless a date key is seen.
		Vector datecontent = new Vector();

		// Checks every available key is turned to the WRITTEN format.
		for (String curKey : (HashSet<String>)in.getFieldNames()) {
			if (curKey.equals("dc:title")) {
				for (String curVal : (Vector<String>)in.getField("dc:title")) {
					if (curVal!=null) {
						out.setField("Nimeke", curVal);
						// Each title is stored twice, once as given and once canonized, so both
						// fields get one value per non-null title.
						out.setField("KanoNimeke", Tools.canonizeTitle(curVal));
					}
				}
			} else if (curKey.equals("dc:creator")) {
				for (String curVal : (Vector<String>)in.getField("dc:creator")) {
					if (curVal!=null) {
						// Element 0 becomes the prefix of the field name, and each later element
						// becomes a value; for example {P, x, y} adds x and y under "PTekijä".
						String[] splitted = Tools.splitActor(curVal, actorFormat);
						for (int i=1; i<splitted.length; i++) {
							out.setField(splitted[0]+"Tekijä", splitted[i]);
						}
					}
				}
			} else if (curKey.equals("dc:subject")) {
				for (String curVal : (Vector<String>)in.getField("dc:subject")) {
					if (curVal!=null) {
						out.setField("Aihe", Tools.canonizeGeneric(curVal));
					}
				}
			} else if (curKey.equals("dc:description")) {
				for (String curVal : (Vector<String>)in.getField("dc:description")) {
					if (curVal!=null) {
						out.setField("Hakusanat", Tools.canonizeGeneric(curVal));
					}
				}
			} else if (curKey.equals("dc:publisher")) {
				for (String curVal : (Vector<String>)in.getField("dc:publisher")) {
					if (curVal!=null) {
						// Only element 0 of the canonized result is used, as a name prefix; the
						// stored value is the raw input.
						String[] splitted = Tools.canonizeActor(curVal, actorFormat);
						out.setField(splitted[0]+"Julkaisija", curVal);
					}
				}
			} else if (curKey.equals("dc:contributor")) {
				for (String curVal : (Vector<String>)in.getField("dc:contributor")) {
					if (curVal!=null) {
						String[] splitted = Tools.canonizeActor(curVal, actorFormat);
						out.setField(splitted[0]+"Avustaja",curVal);
					}
				}
			} else if (curKey.equals("dc:date")) {
				// Skipped once dc:issued has been seen; if dc:date comes first, the dc:issued
				// branch later replaces datecontent, so issued values still win.
				if (!issuedUsed) {
					dateUsed = true;
					datecontent = in.getField("dc:date");
				}
			} else if (curKey.equals("dc:type")) {
				for (String curVal : (Vector<String>)in.getField("dc:type")) {
					if (curVal!=null) {
						// Types share the "Hakusanat" field with descriptions, so their values
						// accumulate in one field.
						out.setField("Hakusanat", Tools.canonizeGeneric(curVal));
					}
				}
			} else if (curKey.equals("dc:format")) {
				for (String curVal : (Vector<String>)in.getField("dc:format")) {
					if (curVal!=null) {
						out.setField("Formaatti", Tools.canonizeGeneric(curVal));
					}
				}
			} else if (curKey.equalsIgnoreCase("dc:identifier")) {
				for (String curVal : (Vector<String>)in.getField("dc:identifier")) {
					if (curVal!=null) {
						// The field name is chosen per value, so one record's identifiers can land
						// in different fields.
						out.setField(Tools.categorizeIdentifier(curVal) ,curVal);
					}
				}
			} else if (curKey.equals("dc:language")) {
				for (String curVal : (Vector<String>)in.getField("dc:language")) {
					// A null from canonizeLang drops that value.
					String canonLang = Tools.canonizeLang(curVal);
					if (canonLang != null)
						out.setField("Kieli", canonLang);
				}
			} else if (curKey.equals("dc:relation")) {
				for (String curVal : (Vector<String>)in.getField("dc:relation")) {
					if (curVal!=null) {
						out.setField("Yhteys", curVal);
					}
				}
			} else if (curKey.equals("dc:bibliographicCitation")) {
				for (String curVal : (Vector<String>)in.getField("dc:bibliographicCitation")) {
					if (curVal!=null) {
						out.setField("Viittaustunniste", Tools.canonizeGeneric(curVal));
					}
				}
			} else if (curKey.equals("dc:issued")) {
				issuedUsed = true;
				datecontent = in.getField("dc:issued");
			} else if (curKey.equals("dc:references") || curKey.equals("oai_citeseer:relationReferences")) {
				// Both key names feed "Viitattu", so if both are present their values are appended
				// together.
				Vector citeVal;
				if (curKey.equals("dc:references")) {
					citeVal = in.getField("dc:references");
				} else {
					citeVal = in.getField("oai_citeseer:relationReferences");
				}
				for (String curVal : (Vector<String>)citeVal) {
					if (curVal!=null) {
						out.setField("Viitattu", curVal);
					}
				}
			} else if (curKey.equals("dc:isReferencedBy") || curKey.equals("oai_citeseer:relationIsReferencedBy")) {
				Vector refVal;
				if (curKey.equals("dc:isReferencedBy")) {
					refVal = in.getField("dc:isReferencedBy");
				} else {
					refVal = in.getField("oai_citeseer:relationIsReferencedBy");
				}
				for (String curVal : (Vector<String>)refVal) {
					if (curVal!=null) {
						out.setField("Viittaava",curVal);
					}
				}
			} else if (curKey.equals("dc:rightsHolder")) {
				for (String curVal : (Vector<String>)in.getField("dc:rightsHolder")) {
					if (curVal!=null) {
						String[] splitted = Tools.canonizeActor(curVal, actorFormat);
						out.setField(splitted[0]+"Oikeuksienomistaja",curVal);
					}
				}
			} else if (curKey.equals("oai_citeseer:identifier")) {
				for (String curVal : (Vector<String>)in.getField("oai_citeseer:identifier")) {
					if (curVal!=null) {
						out.setField("SisäinenTunniste",curVal);
					}
				}
			} else if (curKey.equals("oai_citeseer:authorName")) {
				for (String curVal : (Vector<String>)in.getField("oai_citeseer:authorName")) {
					if (curVal!=null) {
						// Elements from index 1 on become values; element 0 is not used.
						String[] splitted = Tools.splitPerson(curVal);
						for (int i=1; i<splitted.length; i++) {
							out.setField("HenkilöTekijä", splitted[i]);
						}
					}
				}
			} else if (curKey.equals("oai_citeseer:authorAffiliation") ) {
				for (String curVal : (Vector<String>)in.getField("oai_citeseer:authorAffiliation")) {
					if (curVal!=null) {
						out.setField("OrganisaatioTekijä",Tools.canonizeGeneric(curVal));
					}
				}
			}
		} // end of for-loop for every key of 'in'-Record


		// handles date field
		if (dateUsed || issuedUsed) {
			// canonizeDate runs twice per value, once to filter out nulls and once for the stored
			// result.
			for (String curVal : (Vector<String>)datecontent) {
				if (Tools.canonizeDate(curVal) != null)
					out.setField("Julkaisupäivämäärä", Tools.canonizeDate(curVal));
			}
		}
		// A record with no recognised keys yields a Record holding only the id.
		return out;
	} // end public Record transform

}
