package obvavex.datacollecting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Record contains statements of harvested metadata records.
 * It is used to encapsulate either the original version fetched from the
 * data source or version transformed for unification purposes.
 * The statements are stored so that there are several values (initial
 * capacity 5) for every one key.
 *
 */

public class Record {
	/**
	 * Length of 'id' field in DataRecord database table. Default length is 200.
	 *
	 */
	public static final int IDLENGTH = 200;

	/**
	 * Length of 'name' field in Statement database table. Default length is 255.
	 *
	 */
	public static final int STMTKEYLEN = 255;

	/**
	 * Length of 'value' field in Statement database table. Default length is 255.
	 *
	 */
	public static final int STMTVALLEN = 255;

	/**
	 *
	 * Map of <key, values>, where the contents of value Vector
	 * are Strings.
	 */
	private HashMap fields = null;

	/**
	 * Use to identify record for example in an error message.
	 *
	 */
	private String recordID;

	/**
	 * Transformed version of this Record if exists.
	 *
	 */
	private String integratedTo;

	/**
	 * Main constructor.
	 *
	 * @param recordID recordID Use to identify record, for example
	 *                 in an error message.  May be null.
	 */
	public Record(String recordID) {
		// A null id becomes "", so getID never returns null and equals can call it safely.
		if (recordID != null)
			this.recordID = recordID;
		else
			this.recordID = "";
		fields = new HashMap();
		integratedTo = null;
	}

	/**
	 * @return all field names of this record.
	 */
	public HashSet getFieldNames() {
		// This returns a copy, so changes to the returned set do not change the record.
		return new HashSet(fields.keySet());
	}

	/**
	 * Returns a field value.
	 *
	 * @param key name of the field whose value is returned.
	 *
	 * @return Vector containing Strings.
	 */
	public Vector getField(String key) {
		// Returns null for an unknown key. Otherwise it returns the stored Vector itself.
		return (Vector)fields.get(key);
	}

	/**
	 * This is used in error reporting.
	 * Return the id (eg. the OAI-identifier) of this record.
	 *
	 * @return the id (eg. the OAI-identifier) of this record.
	 */
	public String getID() {
		return recordID;
	}

	/**
	 * Adds a new value to a field. If the field already exists, the value
	 * is appended to its old values.
	 *
	 * @param key name of the field whose value will be set.
	 * @param value the value to set to the field.
	 * @return false if key is null, true otherwise.
	 */
	public boolean setField(String key, String value) {
		// Only a null key is refused; a null value is stored like any other.
		if (key == null)
			return false;
		Vector values;
		if (fields.containsKey(key)){
			values = (Vector)fields.get(key);
			values.addElement(value);
			fields.put(key, values);
		} else {
			values = new Vector(5);
			values.addElement(value);
			fields.put(key, values);
		}
		return true;
	}

	/**
	 * Deletes a field.
	 *
	 * @param key name of the field that will be deleted.
	 */
	public void deleteField (String key) {
		fields.remove(key);
	}

	/**
	 * Returns true if the given record has the same pairs of
	 * fields & values this Record has.
	 *
	 * @param record Record to be compared with.
	 *
	 * @return true if the given Record contains identical fields as this,
	 *         false otherwise.
	 */
	public boolean equals(Record record) {
		// This overloads Object.equals and does not override it, so it is chosen only when the
		// argument's static type is Record.
		if (record == null)
			return false;
		// compare ids
		if (! (this.getID().equals(record.getID())) )
			return false;
		// compare names of fields
		if (this.getFieldNames().size() != record.getFieldNames().size())
			return false;
		// compare values
		Iterator thisValues;
		String thisValue; // value of field in this record
		Vector otherValues; // values (vector) of field in other record
		Vector unmatched;  // copy of otherValues for destructive compare
		String otherValue; // value stored in other
		for (String field : (HashSet<String>)this.getFieldNames()) {
			thisValues = this.getField(field).iterator();
			otherValues = record.getField(field);
			if (otherValues == null)
				return false;
			if (this.getField(field).size() != otherValues.size())
				return false;

			// clone, because vector is destroyed by this
			unmatched = (Vector)otherValues.clone();
			try {
				while (thisValues.hasNext()) {
					thisValue = (String)thisValues.next();
					Iterator it = unmatched.iterator();
					while (it.hasNext()) {
						otherValue = (String)it.next();
						// A null value matches only another null value.
						if (otherValue == null) {
							if (thisValue == null) {
								// removes one element from unmatched
								it.remove();
								break; //do away with the inner loop
							}
						} else {
							if (otherValue.equals(thisValue)) {
								// removes one element from unmatched
								it.remove();
								break; //do away with the inner loop
							}
						}
					}
				}
			} catch (NoSuchElementException e) {
				return false;
			} catch (IllegalStateException ee) {
				return false;
			}
			// The sizes were equal, so anything left over means some value of this found no match.
			if (unmatched.size() > 0) // was larger
				return false;
		}
		return true;
	}//equals

	/**
	 * Sets Record's transformed counterpart.
	 *
	 * @param integrated The integrated counterpart of a record.
	 */
	public void setIntegratedTo(String integrated) {
		integratedTo = integrated;
	}

	/**
	 * Returns record's transformed counterpart if there is one. Returns
	 * "" (empty String) if there is none.
	 *
	 * @return integrated The integrated counterpart of a record.
	 */
	public String getIntegratedTo() {
		// Never returns null.
		if (integratedTo == null) {
			return "";
		} else {
			return integratedTo;
		}
	}
} //public class Record
