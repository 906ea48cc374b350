package obvavex.browsing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import obvavex.resource.Resource;
import obvavex.resource.ResourceLoader;
import obvavex.resource.ResourceRelation;
import obvavex.util.DbTools;
import obvavex.util.Tools;

/**
 * DatabaseManager class controls the use of different MySQL databases inside 
 * one MySQL instance using the same mysql user for all the databases.
 *
 * <p>
 * It also uses the different databases as different views of data.
 * <p>
 * Precondition: a MySQL instance should be running
 * <p>
 *
 * 
 * @see obvavex.resource.ResourceLoader
 * @see obvavex.util.DbTools
 * @see obvavex.util.Tools#PATH_DBCONFIG
 *  
 */
public class DatabaseManager  {
    
    /**
     * the Connection with the database.
     * <p>
     *
     * Note for the future: as there is only one user for all databases,
     * if several users are willing to access simultaneously this class
     * will have to be modified in order to establish a Connection per user.
     */    private Connection connection;

    /**
     * configuration properties loaded from the database configuration file. 
     * 
     * @see obvavex.util.Tools#PATH_DBCONFIG
     * 
     */    private Properties config;

    /**
	This variable holds all db values (ie all the different graphs as relational databases). 
     */
    private String[] graphs;
    
    /**
       The name of the db (ie. graph) currently working with 
     */
    private String currentGraph;

    /**
     * The object which loads Resources from the results of the latest
     * select query executed and hands them out one by one.
     * 
     * @see obvavex.resource.ResourceLoader
     * 
     */
    private ResourceLoader loader;
    /**
       Holds the sql code of the latest select query performed. If non-select queries
       are executed this variable is reset, thus ensuring that only select queries are stored as the latest query. 
     */
    private String latestQuery;


     /**
       * This constructor is the responsible of 
       * loading properties from the database configuration file
       * and starting a connection to the MySQL database defined there.
       * <p>
       * It then obtains the names of the graph databases and creates
       * the Resource Loader on the created connection.
       * 
       * 
       * @throws SQLException in configuration file or connection failure
       *
       * @see obvavex.util.Tools#PATH_DBCONFIG
       * @see obvavex.util.DbTools#createDbConnection(Properties config)
       *
       */
    protected DatabaseManager() throws SQLException {  	
      // Tools class is responsible of loading the configuration properties
      config = Tools.loadProperties(Tools.PATH_DBCONFIG);
      // Without the configuration no connection can be opened, so construction fails here before
      // any connection is attempted.
      if ( config==null ) {
          throw new SQLException("Could not load database configuration file");
      }
      //create connection with database
      connection = DbTools.createDbConnection(config);
      
      //automatic commit of changes
      connection.setAutoCommit(true);      
      //gets array of graphs (i.e. of db_resource + str)
      graphs = getGraphDbNames();

      //loads the Resource Loader 
      loader = new ResourceLoader(connection);
      //initializes the query stored as the last to null
      latestQuery = null;

    }

    /**
     * Executes an SQL statement on the given db. The "use + db" command is applied
     * for every call of this method. 
     *
     * @param query the SQL query to execute
     * @param db the name of the db.
     * @throws SQLException if something goes wrong
     */
    protected void executeSQL(String query, String db) throws SQLException{
	// checks for possible nulls
	if (query == null || db==null) {
	    // A null query or database is ignored silently: currentGraph and latestQuery keep their
	    // previous values and nothing runs.
	    return;
	}
	// ignores leading and trailing spaces
	query = query.trim();
	
	//if necessary deletes last char in case that it is an ';'
	if (query.endsWith(";")) {
	    // Only one trailing semicolon is removed. For example, "select * from t;;" becomes "select
	    // * from t;".
	    query = new StringBuffer(query).deleteCharAt(query.lastIndexOf(";")).toString();
	}	
	
       // currentGraph is recorded before the "use" runs, because getRelations switches back to
       // this database by name.
       currentGraph = db;

       // The "use" below changes the database for the whole connection, so the ResourceLoader,
       // which shares this connection, also reads from db.
       Statement statement = connection.createStatement();

       //selects db to query
       statement.execute("use "+db+";");

       //checking if query is a "select"
       if (query.toLowerCase().startsWith("select"))
       {

      //sets variable with latest query reference so that the query can be
      // executed again afterwards. querys other than 'select' are not stored
	   latestQuery = query;
      // this method makes ResourceLoader load all the found values in tables as resources
    	   loader.executeSQL(query);
       }
	else
       {
       // when not Select query sets the latest query to null
       	  latestQuery = null;
        // executes sql through the created statement
	   statement.execute(query);
       }
       statement.close();
    }//executeSQL


    /**
     * This method reexecutes the last Select query
     *  through the Resource Loader and set up the loading of Resources.
     *
     * @throws SQLException if there was a problem.
     */
    protected void executeLatestQuery() throws SQLException{
       //checking if query exist
       if (latestQuery!=null) {
           // If the latest statement was not a select, or none has run yet, nothing is executed
           // here.
           loader.executeSQL(latestQuery);
       }

    }

    /**
     * delegates the call to the Resource Loader to obtain a new Resource.
     *
     * @return Resource 
     * @throws SQLException if there is a problem when trying to load the next resource.
     * @see obvavex.resource.ResourceLoader#nextResource()
     */
    protected Resource nextResource() throws SQLException {
	// Resources come from the latest select that was passed to the loader.
	return loader.nextResource();
    }//nextResource

    
    // methods to get data from Database --------------------------------

    
    
    /**
       Get the array of graphs in this db management instance
     */
    protected String[] getGraphs(){
	// This array is filled once in the constructor, so databases created afterwards are not
	// listed. The internal array itself is returned.
	return graphs;
    }
    
    /**
     * Gets the entries related to a resource in the database (subj,obj,role), 
     * as an array of ResourceRelation - from table ResourceRelation.
     * <p>
     *
     * Notice that it is just the content of table ResourceRelation (created when importing),
     * and not all possible (ie. id's not included in the resource files are not found).
     *
     * Note: should resources be resolved with their objects (resources instead of IDs)?
     * 
     * @param res the resource whose entries we want.
     * @return a ResourceRelation array with properties of the entries in the relationtable related to the resource,
     *         or null if there are none.
     * @throws SQLException if something goes wrong.
     * 
     * @see obvavex.resource.ResourceRelation
     * 
     */
    protected ResourceRelation[] getRelations(Resource res) throws SQLException{
        // res must not be null.
        String id = res.getID();

	ResourceRelation rr;
	Statement s;
	PreparedStatement ps;
	ResultSet rs;
	String qry;
	Vector v = new Vector();
	
	// the execution starts:
	s = connection.createStatement();
        // to ensure that db is in use
        s.execute("use "+currentGraph);
       
	//query to restrict the query to entries where the resource id appears as subject.
	qry = "select * from ResourceRelation where subject = ?";
	// The id is bound as a parameter rather than concatenated into the SQL text.
	ps = connection.prepareStatement(qry);
	ps.setString(1, id);
	rs = ps.executeQuery();
 
    // Each row becomes one ResourceRelation, and rows keep the order the database returns them in.
    while(rs.next()){
       rr = new ResourceRelation();
       rr.setSubject( rs.getString("subject"));
       rr.setObject( rs.getString("object"));
       rr.setRole( rs.getString("role"));
       v.add(rr);
    }
	rs.close();
	ps.close();
	s.close();

     	// Callers must check for null instead of an empty array. ResourceBrowser.writeToFile does
     	// this.
     	ResourceRelation[] rels = null; // if nothing is found returns null
	if (v.size() > 0){
	    rels = new ResourceRelation[v.size()];
	    rels = (ResourceRelation[])v.toArray(rels);
	}
	return rels;
    }//getRelations

    /**
       Obtain the names of the data bases which represent graphs in a OBVAVEX database.
       For this purpose, we consider that the name of databases which represents a graph 
       starts with the prefix stored in the "dbname_resources" property.
     */
    private String[] getGraphDbNames(){
	// This stays empty if any SQL step below fails, because the exception is swallowed.
	String[] graphsTemp = new String[0];
	try {
	Statement st = connection.createStatement();
	ResultSet rsd = st.executeQuery("show databases;");
	Vector v = new Vector();
	String dbResGroup = config.getProperty("dbname_resources");
	String dbt;
	while (rsd.next()) {
	    // This is a prefix match, so every database whose name begins with the configured value is
	    // treated as a graph.
	    dbt = rsd.getString(1);
	    // for each database in the instance, 
	    // checks whether it represents a graph and adds it to the array if it does.
	    if (dbt.startsWith(dbResGroup))
	    	v.add(dbt);
	}
	rsd.close();
	st.close();

	//check Collection to array of String 
	graphsTemp = new String[v.size()];
	for (int i=0; i<graphsTemp.length; i++)
	    graphsTemp[i] =(String) v.get(i);        
	}
	catch (SQLException sqle) {
	    // on failure an empty list of graphs is returned
	}

	return graphsTemp;	
    }//getGraphDbNames



}//DatabaseManager
