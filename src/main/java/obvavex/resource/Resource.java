package obvavex.resource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import obvavex.util.DbTools;

/**
 * This class presents an abstract document. The documents can be books, journal
 * articles, etc. as well as members of organizations like associations or companies.
 * In addition to the final integrated version, it stores also version(s) from the source(s).
 */
public class Resource {

	//limits the length of ID's
	public static final int IDLENGTH=100;

	/**
	 * Fixed at construction; findUniqueID may replace it with a suffixed variant, and save/load
	 * always key on the current value.
	 */
	private String id;
	private String type;
	private HashMap data;
	//these data are coming from the type specific table,
	//not from Records
        private HashMap extraData;
	private HashMap records;
	private HashSet extIDs;
	private HashSet keyWords;
	//whether this data object has been loaded from the database
	private boolean loaded = false;

	/**
	 * When false, setField only fills unset values (null, or "" for data and extraData) and
	 * refuses to replace existing ones.
	 */
	private boolean overwrite = false;

	/**
	 * Constructor: initializes all it's components
	 * @param   id	 	initial id, may not be the unique one
	 * @param   type 	document type
	 */
	public Resource( String id, String type ){
		
		// A null id becomes "", so id is never null after construction.
		if( id==null ) id = "";
		//cut IDs that are too long
		if( id.length() > IDLENGTH )
			this.id = id.substring(0, IDLENGTH);
		else
			this.id = id;
		this.type = type;
		// Hashmap data used to store the Resource fields (name, created, modified...)
		this.data = new HashMap();
		// date is automatically entered when the resource objetc is created
                this.data.put( "created", DbTools.formatDate( new Date() ) );
		this.extraData = new HashMap();
		this.records = new HashMap();
		this.extIDs = new HashSet();
		this.keyWords = new HashSet();
	}

	/**
	 * whether the values in the database will be overwritten when values are set
	 * @param overwrite			true if overwrite should be done
	 */
	public void setOverwrite( boolean overwrite ){
		this.overwrite = overwrite;
	}
	 public boolean getOverwrite() {
	  return overwrite;
	 }

	/**
	 * This method coins a unique ID for this resource by appending
	 * a running number to the current ID if it is already in use.
	 *
	 * @param   con  database connection to be used
	 * @return       the unique ID, null if a database error occurred
	 */
	public String findUniqueID( Connection con ){

		String tmpID;
		int postFix = 1;
		Statement stmt = null;
		ResultSet res = null;
		int diff;

		tmpID = this.id;
		String query = "";

		try {
			stmt  = con.createStatement();

			query = "SELECT id FROM Resource WHERE id='" + DbTools.escSQL(tmpID)+"'";

			res = stmt.executeQuery( query );
			while( res.next() ){
				//this id is already occupied
				postFix++;

				//if necessary, restrict base id length
				diff = (tmpID + postFix).length() - IDLENGTH;
				// Keeps base plus suffix within IDLENGTH. A 100-char base with postFix 2 gives 101
				// chars, so diff=1 and the base is cut to 99. The cut base is kept for later
				// candidates.
				if( diff > 0 )
					tmpID = tmpID.substring(0, tmpID.length()-diff);

				query = "SELECT id FROM Resource WHERE id='"+
						DbTools.escSQL(tmpID + postFix )+"'";
				res = stmt.executeQuery( query );

			}
			//did we create unique id with postFix
			if( postFix > 1 )
				this.id = tmpID + postFix;

			return this.id;

		} catch( SQLException e ){
			System.out.println( "SQL ERROR (Resource.load): "
					+ e.getMessage() );
			System.out.println( "Previous query: "+query );
		} finally {
			if( res != null )
				try { res.close(); } catch( SQLException ignore ) { }
			if( stmt != null )
				try { stmt.close(); } catch( SQLException ignore ) { }

		}
		return null;
	}

	public String getID(){

		return this.id;
	}

	/**
	 * This method is used to update any of the fields which are
	 * scalars (not vectors) and is not id number or type.
	 * The right database table is found implicitly from the field name.
	 * @param   fullName complete database column name, such as Document.title
	 * @param   value   content of the field
	 * @return          true if the value was stored
	 */
	public boolean setField( String fullName, String value ){

		// Names must be "Table.column". A name with no dot, or one not listed below, returns false
		// and changes nothing.
		if( fullName == null ) return false;

		//reserve memory for parts
		String prefix;
		String name;

		// select table name & field name
		int dot = fullName.indexOf( "." );
		if( dot == -1 )
			return false;
		else {
			prefix = fullName.substring( 0, dot );
			name = fullName.substring( dot+1, fullName.length() );
		}

		if( prefix.equals( "Resource" ) ){
			//only Resource.name and Resource.canonicalName can be set
			if( !name.equals( "name" ) && !name.equals( "canonicalName" ))
				return false;
                        // An existing empty string counts as unset here and for extraData, but not
                        // for records.
                        if( overwrite || this.data.get(name)==null || ((String)this.data.get(name)).equals(""))
                           this.data.put( name, value );
                        else
                           return false;
		} else if( prefix.equals( "Role" ) || prefix.equals( "Actor" ) || prefix.equals( "Channel" ) ){
			if( !name.equals( "type" ) )
				return false;
			if( overwrite || this.extraData.get(name)==null || ((String)this.extraData.get(name)).equals(""))
				this.extraData.put( name, value );
                        else
                           return false;
		} else if( prefix.equals( "Document" ) ){
			if( !name.equals( "referenceInfo" ) && !name.equals("published") &&
				!name.equals("language") && !name.equals("title") )
				return false;
			if( overwrite || this.extraData.get(name)==null || ((String)this.extraData.get(name)).equals(""))
				this.extraData.put( name, value );
                        else
                           return false;
		} else if( prefix.equals( "KeyWords" ) ){
			if( !name.equals( "keyword" ) )
				return false;
			// Keywords and external IDs always accumulate regardless of overwrite. Duplicates
			// collapse in the set and still return true.
			this.keyWords.add( value );
		} else if( prefix.equals( "ExtIDs" ) ){
			if( !name.equals( "extID" ) )
				return false;
			this.extIDs.add( value );
		} else if( prefix.equals( "Records" ) ){
			// The name becomes the record key, and save splits it on "¤" into source and record.
			// Such names must therefore contain "¤".
			if( overwrite || this.records.get(name)==null ){
				this.records.put( name, value );
			}else
                           return false;

		}else
                   return false;
                return true;

	}

	/**
	 * This method loads the document data from the database tables:
	 *   Resource and it's extension
	 *   Records
	 *   ExtIDs
	 *   KeyWords
	 *
	 * @param   con   connection to the MySQL database
	 * @return        true if this resource was found in the database
	 */
	public boolean load( Connection con ){
		Statement stmt = null;
		//a container for a database search reqults
		ResultSet res = null;
		String query = "";

		try {

			stmt = con.createStatement();
			debug("loading resource:"+id);
			//get common part first
			query = "SELECT * FROM Resource WHERE id="+DbTools.safeStr(this.id);
			debug(query);

			res = stmt.executeQuery( query );
			if( ! res.next() )
				return false;
			//res should return only one row
			ResultSetMetaData meta = res.getMetaData();
			int columns = meta.getColumnCount();
			for( int i = 1; i <= columns; i++ ){
				String columnName = meta.getColumnName(i);
				// id and type already come from the constructor and are not kept in data.
				if( columnName.equals("id") || columnName.equals("type")  )
					continue;
				// NULL columns are skipped, so constructor defaults such as "created" survive.
				if ((res.getString(i)) !=null) {
					debug("put data: "+columnName+", "+res.getString(i));
					this.data.put(columnName,res.getString(i));
				}
			}
			// Only these four type names reach the FROM clause below.
			if( !isExtensionType(this.type) )
				return false;
                        query = "SELECT * FROM "+this.type+" WHERE id="+DbTools.safeStr(this.id);
			debug(query);
			res = stmt.executeQuery( query );
			if( ! res.next() )
				return false;
			meta = res.getMetaData();
			columns = meta.getColumnCount();
			for( int i = 1; i <= columns; i++ ){
				if ((res.getString(i)) !=null) {
					debug("put extraData: "+meta.getColumnName(i)+", "+res.getString(i));
					this.extraData.put(meta.getColumnName(i),res.getString(i));
				}
			}

			//get all records belonging to this resource
			query = "SELECT * FROM Records WHERE resource="+DbTools.safeStr(this.id);
			debug(query);
			res = stmt.executeQuery( query );

			while( res.next() ){
				debug("put records: "+res.getString("source")+","+res.getString("record")+","+res.getString("integrated"));
				// Same "source¤record" key format that save splits.
				this.records.put(res.getString("source")+"¤"+res.getString("record"), res.getString("integrated"));
			}

			query = "SELECT * FROM ExtIDs WHERE resource="+DbTools.safeStr(this.id);
			debug(query);
			res = stmt.executeQuery( query );
			while( res.next() ){
				debug("put extIDs:"+res.getString("extID"));
				this.extIDs.add(res.getString("extID"));
			}

			query = "SELECT * FROM KeyWords WHERE resource="+DbTools.safeStr(this.id);
			res = stmt.executeQuery( query );
			debug(query);
			while( res.next() ){
				debug("put keyWords:"+res.getString("keyword"));
				this.keyWords.add(res.getString("keyword"));
			}

			// Only a full load sets this, which makes save issue UPDATEs instead of INSERTs.
			this.loaded = true;
			return true;

		} catch( SQLException e ){
			System.out.println( "SQL ERROR (Resource.load): "
					+ e.getMessage() );
			System.out.println( "Previous query: "+query );
		} finally {
			if( res != null )
				try { res.close(); } catch( SQLException ignore ) { }
			if( stmt != null )
				try { stmt.close(); } catch( SQLException ignore ) { }

		}
		return false;

	}

	/**
	 * This function saves the main data of Resource and it's extensions,
	 * and the connected Records, KeyWords and ExtIDs
	 * Note: autoCommit feature is forced to be off
	 * @param   con    database connection to be used
	 * @return         true if there were no errors
	 */
	public boolean save( Connection con ){

		Statement stmt = null;
		boolean autoCom = true;
		String query = "";

		// Other types have no extension table and are not saved. This also limits the table name
		// used below to the four known types.
		if( !isExtensionType(this.type) )
			return false;

		try {

			autoCom = con.getAutoCommit();
			con.setAutoCommit( false );

			stmt = con.createStatement();

			String prefix="";
			String suffix="";

			// UPDATE and INSERT share the MySQL "SET col=value" form, so the same column list
			// serves both. On UPDATE, id is rewritten with its own value.
			if( this.loaded ){
				prefix = "UPDATE ";
				suffix = " WHERE id="+DbTools.safeStr(this.id);
			} else {
				prefix = "INSERT INTO ";
			}

			Iterator tmpIter = this.data.entrySet().iterator();
			String tmpDataStr=
				"id="+DbTools.safeStr(this.id)+", type="+
				DbTools.safeStr(this.type);

			while( tmpIter.hasNext() ){
				Map.Entry dataEntry = (Map.Entry)tmpIter.next();
				tmpDataStr=tmpDataStr+","+
						dataEntry.getKey()+"="+
						DbTools.safeStr((String)dataEntry.getValue());
			}
			query = prefix + "Resource SET "+tmpDataStr+suffix;
			debug(query);
			stmt.executeUpdate( query );

			tmpIter = this.extraData.entrySet().iterator();
			String extraDataStr=
				"id="+DbTools.safeStr(this.id);

			while( tmpIter.hasNext() ){
				Map.Entry dataEntry = (Map.Entry)tmpIter.next();
				extraDataStr=extraDataStr+","+
						dataEntry.getKey()+"="+
						DbTools.safeStr((String)dataEntry.getValue());
			}
			query = prefix + this.type + " SET "+extraDataStr+suffix;
			debug(query);
			stmt.executeUpdate( query );

			//delete 'Records' rows from db if we are updating
			if( this.loaded&&records.size()>0 ){
				query = "DELETE FROM Records "+
						"WHERE resource="+DbTools.safeStr(this.id);
				debug(query);
				stmt.executeUpdate( query );
			}

			tmpIter = this.records.entrySet().iterator();



			while( tmpIter.hasNext() ){
				Map.Entry dataEntry = (Map.Entry)tmpIter.next();
				// Index 1 exists only if the key contains "¤".
				String[] sourceANDrecord = ((String)dataEntry.getKey()).split("¤");
				query = "INSERT INTO Records SET "+
						"resource="+DbTools.safeStr(this.id)+", "+
						"source="+DbTools.safeStr(sourceANDrecord[0])+", "+
						"record="+DbTools.safeStr(sourceANDrecord[1])+", "+
						"integrated="+DbTools.safeStr(((String)dataEntry.getValue()));
				debug(query);

				stmt.executeUpdate( query );
			}

			//delete keywords if we are updating
			if( this.loaded&&keyWords.size()>0 ){
				query = "DELETE FROM KeyWords WHERE "+
						"resource="+DbTools.safeStr(this.id);
				debug(query);
				stmt.executeUpdate( query );
			}

			Iterator words = this.keyWords.iterator();
			while( words.hasNext() ){

				query = "INSERT INTO KeyWords SET "+
						"resource="+DbTools.safeStr(this.id)+", "+
						"keyword="+DbTools.safeStr(((String)words.next()));
				debug(query);
				stmt.executeUpdate( query );
			}
			//delete extIDs if we are updating

			if( this.loaded&&extIDs.size()>0 ){
				query = "DELETE FROM ExtIDs WHERE "+
						"resource="+DbTools.safeStr(this.id);
				debug(query);
				stmt.executeUpdate( query );
			}

			words = this.extIDs.iterator();
			while( words.hasNext() ){
				query = "INSERT INTO ExtIDs SET "+
						"resource="+DbTools.safeStr(this.id)+", "+
						"extID="+DbTools.safeStr(((String)words.next()));
				debug(query);
				stmt.executeUpdate( query );
			}

			con.commit();
			// Any further save of this object becomes an UPDATE.
			this.loaded = true;
			return true;


		} catch( SQLException e ){
			System.out.println( "SQL ERROR-Resource.save()" +
					": "+ e.getMessage() );
			System.out.println( "Previous query: "+query );
			try { con.rollback(); } catch( SQLException ignore ) { }
		} finally {
			try {

				con.setAutoCommit( autoCom );
			} catch( SQLException ignore ) { }
			if( stmt != null )
				try { stmt.close(); } catch( SQLException ignore ) { }
		}
		return false;
	}
	
	/**
	 * This method returns a single data field from a database resource 
	 * @param fullName, database column name, such as Document.title 
	 * @return value corresponding to ColumnName (Table.Column)	 
	 */

	//NOTE: this method can't return a list of all Channels, Actors etc for a record!!!!!

	public String getSingleField( String fullName ) {
		if( fullName == null ) return null;

		//reserve memory for selecting the the table name & field name
		String prefix;
		String name;

		// select table name & field name
		int dot = fullName.indexOf( "." );
		if( dot == -1 ) return null;
			else {
				prefix = fullName.substring( 0, dot );
				name = fullName.substring( dot+1, fullName.length() );
			}
		if( prefix.equals( "Resource" ) ) {
			return (String)this.data.get(name);
		}
		else if( prefix.equals( "Role" ) || prefix.equals( "Actor" ) || 
				 prefix.equals( "Channel" ) || prefix.equals( "Document" ) ) {
			return (String)this.extraData.get(name);
		}
		else if( prefix.equals( "Records" ) ) {
			return (String)this.records.get(name);
		}
		return null;
	}


	//NOTE: these methods return shallow copies, the contained
	//objects themselves are not cloned
	public HashSet getKeywords( ){
		return (HashSet)this.keyWords.clone();
	}
	public HashSet getExtIDs( ){
		return (HashSet)this.extIDs.clone();
	}

	public String getType( ) {
		return this.type;
	}
        
        /**
         * escHTML returns null for missing fields, and StringBuffer.append then writes the text
         * "null".
         */
        public StringBuffer toHTML() {
            StringBuffer sb = new StringBuffer();
            sb.append("<strong>Tunniste: </strong> ").append(escHTML(this.id)).append(" ");
            sb.append("<strong>Nimi: </strong>").append(escHTML(this.getSingleField("Resource.name"))).append(" ");
            sb.append("<strong>Kanonisoitu nimi: </strong>").append(escHTML(this.getSingleField("Resource.canonicalName")));
            if (this.type.equals("Document")) {
                sb.append(" <strong>Viittaustieto: </strong>").append(escHTML(this.getSingleField("Document.referenceInfo")));
                sb.append(" <strong>Julkaistu: </strong>").append(escHTML(this.getSingleField("Document.published")));
                sb.append(" <strong>Kieli: </strong>").append(escHTML(this.getSingleField("Document.language")));
                sb.append(" <strong>Otsikko: </strong>").append(escHTML(this.getSingleField("Document.title")));
            }
            if (this.type.equals("Actor")) {
                sb.append(" <strong>Tyyppi: </strong>").append(escHTML(this.getSingleField("Actor.type")));
            }
            if (this.type.equals("Channel")) {
                sb.append(" <strong>Tyyppi: </strong>").append(escHTML(this.getSingleField("Channel.type")));
            }
            if (this.type.equals("Role")) {
                sb.append(" <strong>Tyyppi: </strong>").append(escHTML(this.getSingleField("Role.type")));
            }
            return sb;
        }

	/**
	 * @param value	text to be written into HTML
	 * @return		the text with its markup characters escaped, null for null
	 */
	private static String escHTML( String value ){
		if( value == null ) return null;
		// "&" is replaced first so the ampersands of the entities added afterwards are not escaped
		// again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * @param type	document type
	 * @return		true if the type has its own extension table
	 */
	private static boolean isExtensionType( String type ){
		return "Document".equals(type) || "Actor".equals(type) ||
			"Channel".equals(type) || "Role".equals(type);
	}

	/**
	 * Intentionally does nothing. The messages passed in are discarded.
	 */
	private static void debug( String msg ){
        }
}
