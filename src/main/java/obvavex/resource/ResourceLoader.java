package obvavex.resource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class provides methods for iterating over the set of tuples
 * fetched from the database when querying for resources
 */
public class ResourceLoader {

	/** Holds value of property database. */
	private Connection connection;

	//these are the resources represented by their SIMPLE fields from the Resource table
	private ResultSet resources;
	private Statement stmt;

	public ResourceLoader( Connection connection ){

		if( connection==null ) throw new IllegalArgumentException("ResourceLoader: no database connection provided");
		this.connection = connection;
		this.resources = null;
		stmt = null;
	}


	/**
	 * Executes the sql query that will return object ID's to the result set
	 */
	public void executeSQL( String sql )
	throws SQLException {
		// Closing the previous statement also closes its result set, so only one query is open at
		// a time.
		if( stmt != null ) stmt.close();
		stmt = this.connection.createStatement();
		// The query must return columns labelled Resource.id and Resource.type, which nextResource
		// reads.
		this.resources = stmt.executeQuery( sql );
	}

	/**
	 * Gets the next resource from the set of returned resources
	 * @return data object with id, type, and simple fields from the
	 * Resource table filled, null if there are no more resources
	 */
	public Resource nextResource() throws SQLException {
		if ( this.resources==null ) return null;
		Resource r = null;
		if( resources.next() ){
			String id = resources.getString( "Resource.id" );
			String type = resources.getString( "Resource.type" );
			// A row with a null id or type returns null like the end of results, but leaves the
			// result set open.
			if( id==null||type==null ) return null;
			r= new Resource(id, type);
			 // A failed load is ignored. The caller receives a partially filled resource.
			 if (!r.load(this.connection)) {
	                    
	                 }
		} else {
			// After exhaustion everything is closed, and later calls return null until executeSQL
			// runs again.
			this.resources.close();
			this.resources = null;
			this.stmt.close();
		}
		return r;
	}

}
