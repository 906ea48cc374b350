package obvavex.datacollecting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Vector;

import obvavex.util.DbTools;

/**
 * This class takes care of storing records to database.
 *
 * @see obvavex.datacollecting.Record
 * @see obvavex.datacollecting.Transformer
 */

public class DataStorage {
	/**
	 * Id of data source whose records are stored.
	 *
	 */
	private String sourceID;

	/**
	 * Connection to database of Matilda.
	 *
	 */
	private Connection conn;

	/**
	 * Database file for storing XMLs.
	 *
	 */
	private File file;

	/**
	 * Transformer applied to records before storing.
	 *
	 */
	private Transformer transformer;

	/**
	 * Extended constructor for creating a new data storage.
	 *
	 * @param sourceID the id string of the data source.
	 * @param conn connection to database of Matilda.
	 * @param file database file of Matilda.
	 * @param transformer used record transformer.
	 */
	public DataStorage(String sourceID, Connection conn, File file,
			Transformer transformer) {
		this.sourceID=sourceID;
		this.conn=conn;
		this.file=file;
		this.transformer=transformer;
	}

	/**
	 * Takes in a record and checks if an identical transformed record
	 * exists in the database.
	 *
	 */
	private boolean identicalRecordExists(Record rec) {
		Statement db = null;
		ResultSet result = null;
		try {
			// Each query here commits on its own. addRecord switches autocommit off again before
			// it writes anything.
			conn.setAutoCommit(true);
			db = conn.createStatement();
			String recID = rec.getID();
			String recIDstr = DbTools.SQLstr(recID, Record.IDLENGTH);
			String sourceIDstr = DbTools.SQLstr(sourceID, 100);
			result=db.executeQuery("SELECT id, source FROM DataRecord "+
						  "WHERE id="+recIDstr+" AND source="+sourceIDstr);
			// No DataRecord row for this id and source means the record is new and must be stored.
			if (!result.next())
				return false; // no record found

			result=db.executeQuery("SELECT name, value FROM Statement WHERE "+
					       "record="+recIDstr+" AND source="+sourceIDstr);
			// reconstruct a record from results, see if it matches 'rec'
			Record received = new Record(rec.getID());
			while (result.next()) {
				received.setField(result.getString("name"),
						  result.getString("value"));
			}
			if (rec.equals(received))
				return true;     // yes, identical
			else
				return false;    //no, differ
		} catch (SQLException e) { //some error, play safe, assume not in db
			// A database error counts as "not stored", so addRecord goes on and writes the record
			// again rather than skipping it.
			return false;
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (SQLException e) { /* ignore */ }
			}
			if (db != null) {
				try {
					db.close();
				} catch (SQLException e) { /* ignore */ }
			}

		}
	}// end private boolean identicalRecordExists(Record rec)

	/**
	 * Stores a record (XML and Record) to DB and XML file.
	 *
	 * @param rec Record to store. It is transformed before storing.
	 * @param xml XML to store. Corresponds to rec.
	 * @return true if storing succeeded, false otherwise.
	 */
	public boolean addRecord(Record rec, String xml) {
		// All four collaborators are required; if any is null, every record is refused.
		if (sourceID == null || conn == null || file == null ||
		    transformer == null)
			return false;
		// The transformed record is what gets stored in Statement, so it is also what is compared
		// against the database.
		Record transformed;
		try {
			transformed = transformer.transform(rec);
		} catch (TransformException e) {
			return false;
		}

		//1. check if there is a record with same ID and identical content
		//in the database
		if (identicalRecordExists(transformed)) // equal records in database
			return true;                    // otherwise OK

		//2. store xml representation of record to XML-file
		int lineCount = 0;
		BufferedWriter xmls=null;
		//opens the xml file
		try {
			// The file is opened for appending as UTF-8. The line numbers kept in
			// DataSource.linecount only stay valid if each record goes after the earlier ones.
			xmls = new BufferedWriter(
				  new OutputStreamWriter(
				    new FileOutputStream(file,true), "UTF-8"));
		} catch (IOException ex) { // can't open file
			try {
				if (xmls != null) { // just in case
					xmls.close();
					xmls = null;
				}
			} catch (IOException exp) {}
			return false;
		}
		// counts the lines
		int searchPos = -1;
		// The count is the number of '\n' characters plus one. Example: "<a>\n<b/>\n</a>" gives 3,
		// and written with its trailing "\n" it fills exactly 3 lines.
		while ((searchPos = xml.indexOf('\n', searchPos+1)) != -1)
			lineCount++;
		lineCount++; // number of lines = number of '\n'-chars + 1

		//3. storing the transformed record body to the database
		//4. storing the transformed record statements to Statement-table
		//5. storing the data source source info to the database
		//6. writing the original version of the XML to a Database xml-file

		Statement db = null;
		ResultSet result = null;
		try {
			// disable  autocommit to track all db actions performed here as
			// a transaction.
			conn.setAutoCommit(false);
			db = conn.createStatement();
			//if the new record is a newer version the old one must be
			// deleted.

			String recIDstr = DbTools.SQLstr(transformed.getID(),
							 Record.IDLENGTH);
			String sourceIDstr = DbTools.SQLstr(sourceID, 100);
			// removes old, possibly modified version of record
			db.execute("DELETE FROM DataRecord WHERE id="+recIDstr+" AND source="+sourceIDstr);
			// get the number of the last line used in outputted XML file
			result = db.executeQuery("SELECT linecount FROM DataSource WHERE "+
					  "id="+sourceIDstr);
			BigInteger lastLineNumber = null; // last XML line used so far
			// A missing DataSource row and a NULL linecount both start numbering at zero.
			if (result.next()) { // from previous harvests
				if (result.getString("linecount") == null)
					lastLineNumber = BigInteger.ZERO;
				else
					lastLineNumber = new BigInteger(result.
							       getString("linecount"));
			}
			// Example: a stored linecount of 10 and a 3-line xml give firstLineNumber 11 and
			// lastLineNumber 13, and 13 is written back to DataSource.
			if (lastLineNumber == null)
				lastLineNumber = BigInteger.ZERO;
			// first_line_number new recorded is last+1
			BigInteger firstLineNumber = lastLineNumber.add(BigInteger.ONE);
			// new number of last line used in xml file
			lastLineNumber = lastLineNumber.add(
				    BigInteger.valueOf(lineCount));

			// Closing the statement also closes the linecount result set, and the inserts run on a
			// fresh statement.
			db.close();
			db = conn.createStatement();
			db.execute("INSERT INTO DataRecord SET id="+recIDstr+","+
			    "source="+sourceIDstr+","+
			    "firstLineNumber="+firstLineNumber+","+
			    "lastLineNumber="+lastLineNumber);
			// then the statements of the record..
			for (String fieldName : (HashSet<String>)transformed.getFieldNames()) { // loop all fields
				Vector values = transformed.getField(fieldName);
				for (int i=0; i<values.size(); i++) {
					String value = (String)values.elementAt(i);
					// and all values related to fields
					db.execute("INSERT INTO Statement SET "+
						   "name="+DbTools.SQLstr(fieldName, Record.STMTKEYLEN)+","+
						   "value="+DbTools.SQLstr(value, Record.STMTVALLEN)+","+
						   "record="+recIDstr+","+
						   "source="+sourceIDstr);
				}
			}
			// updates harvest date and nr of stored lines
			db.execute("UPDATE DataSource SET modified = curdate(),"+
				   "linecount="+lastLineNumber+" WHERE id="+
				   DbTools.SQLstr(sourceID, 100));

			// The xml is written only after every database statement has succeeded, and before the
			// commit, so a write or flush failure rolls back the rows and the linecount.
			xmls.write(xml+"\n"); // writes xml to file
			xmls.flush();
			// commit db actions as an transation
			conn.commit();
		} catch (SQLException | IOException ex) { // a mistake, rollback.
			try {
				// Rollback is tried only if autocommit is off, that is, once setAutoCommit(false)
				// has taken effect.
				if (!conn.getAutoCommit())
					conn.rollback();
			} catch (SQLException e) {}
			return false;
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) { /* ignore */ }
			}
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) { /* ignore */ }
			}
			if (xmls!=null) {
				try {
					xmls.close();
				} catch (IOException e) { /* ignore */}
			}
		}
		return true; // record stored succesfully
	} //public boolean addRecord(Record rec, String xml)

}
