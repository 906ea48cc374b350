package obvavex.browsing;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import obvavex.browsing.fileexport.FileExporter;
import obvavex.browsing.fileexport.FileExporterImpl;
import obvavex.resource.Resource;
import obvavex.resource.ResourceRelation;

/**
* ResourceBrowser allows the user to access basic info of 
* a set of resources queried though MySQL.
* <p>
* Using the ResourceBrowser a user can : 
* <li> choose an existing graph (ie. its associated data base)
* <li> execute SQL queries against the selected graph
* <li> move through the resources
* <li> export the query results to a disk file.
* <p>
* When exporting, the latest query is executed again and the resulting
* Resources and their relations are collected and handed to the FileExporter.
* The relations are kept in a HashMap keyed by resource id.
*
*/

public class ResourceBrowser {

    /**
       This attribute maintains the relations that need to be exported to a file. 
       They are stored in form of a HashMap between the id of the resource they belong to
       and the array containing its relations. 
       <p>
       The HashMap avoids repeating the relations of a resource; the method getRelations
       obtains a single array with all of them.
     */
    private HashMap relations;

    /**
       DatabaseManager is the class which performs the searching in data base thorugh SQL.
       <p>
       When initalized, obtains a connection ready for use and initializes the ResourceLoader.
       <p>
       Needed to obtain list of resource and their associated resource relations.


       @see DatabaseManager
       @see DatabaseManager#DatabaseManager()

     */
    private DatabaseManager dbManager;

    /**
       Responsible of generating the list of formats and the files.
       <p>
       This attribute holds a FileExporterImpl object corresponding to the 
       FileExporter interface.

       @see FileExporter
       @see FileExporterImpl
     */
    private FileExporter exporter;

    // default constructor

  /**
     Basic constructor: it generates a new DBManager managing all OBVAVEX graphs
     and a FileExporterImpl.

     There is no need to explicitly set databases
     in this constructor as a use command in the Sql code will define the db.


     @see DatabaseManager
     @see FileExporterImpl

   */
    public ResourceBrowser() throws RuntimeException{
	try {
	    this.dbManager = new DatabaseManager();
	}
	catch(SQLException sqle) {
	    // The SQLException is wrapped in an unchecked exception, so callers of the constructor
	    // need not declare it. Its original message is not kept.
	    throw new RuntimeException("cannot connect to database");
	}
  		// The map is created once and reused; writeToFile clears it at the start of every export.
  		this.relations = new HashMap();
  		this.exporter = new FileExporterImpl();
    }

    /**
     * returns the names of the graphs existing into the database.
       @return gets all the graphs in the data base managed. 
	
       @see DatabaseManager#getGraphs() 
    */
    public String[] getGraphs(){
	return this.dbManager.getGraphs();
    }


    /**
     * gets next Resource if any.
     * <p>
     *
     * @throws SQLException if it is a problem with database access.
     * 
     * @see DatabaseManager#nextResource()
     */
    public Resource nextResource() throws SQLException{
	return this.dbManager.nextResource();
    }// nextResource


   /**
     * Gets the available file formats.
     * 
     * @return a String array with exportable formats.
       
       @see FileExporter#getFormats()
       @see FileExporterImpl
    */
    public String[] getFileFormats(){
	return this.exporter.getFormats();
    }


    /**
     * Executes an SQL statement on the given db.
	 * 
	 * @param query the query to be executed
     * @param db the db where the query is applied.
     * @throws SQLException if executing the query produce a problem
     * 
     * @see DatabaseManager#executeSQL(String query ,String db)
    */
    public void executeSQL(String query ,String db) throws SQLException{	
	this.dbManager.executeSQL(query,db);	
    }//execute

    
    /**
	Write a file in the given path and the given format with the resources resulting 
	from the latest query executed.
	<P>
	The auxiliar method getRelations is called to obtain an array 
	of the hash map (which is maintained in order to have non repeating values).


	@param fileName The name of the file to write.
	@param fileFormat The name of the file format (from those names returned by getFormats).

	@return success whether the file was properly exported.

	@see FileExporter#writeFile(String fileName,String fileFormat, Resource[] res,ResourceRelation[] rels)
	@see #getRelations()
    */
  public boolean writeToFile(String fileName, String fileFormat){
   	Resource r;
   	ResourceRelation[] rels;
   	boolean success;
	try{
   	   //the latest query is executed again to iterate its resources
   	   this.dbManager.executeLatestQuery();
   	   //only the relations of these resources are exported
   	   this.relations.clear();
   	   // For the first resource
   	   Vector v = new Vector();
   	   // The loader is re-run first, so iteration starts from the first row of the latest select.
   	   r = this.dbManager.nextResource();
   	   while (r != null) {
   	       //inserting into vector
   	       v.add(r);
   	       //gets the relations of the resource
   	       rels = this.dbManager.getRelations(r);
	       if(rels != null){
   		   // The map is keyed by id. A resource id seen again overwrites its earlier entry, so
   		   // each resource's relations are exported only once.
   		   this.relations.put(r.getID(),rels);
   	       }
	       r = this.dbManager.nextResource();
   	   }//while
   	   Resource[] res = new Resource[v.size()];
   	   res = (Resource[])v.toArray(res);

   	   // getRelations() never returns null; when no relations were found it passes an empty array.
   	   success = this.exporter.writeFile(fileName,fileFormat,res, this.getRelations());
	}
   	catch(SQLException sqle){
   	   // Any database error aborts the export and no file is written. Resources read so far are
   	   // discarded.
   	   success = false;
   	}
   	return success;
   }//writeToFile


    /**
     * 
     * Returns all the relations stored in the relations hashmap as a single array.
     * <p>
     * Each array of relations is extracted from the HashMap and its elements added to a vector
     * from which the resulting array is obtained.
     *
     * @return a ResourceRelation array containing all relations found with resources.
     *
        @see #writeToFile(String,String)
    */
    private ResourceRelation[] getRelations(){
        //Gets relations from hashmap
    	Vector allRelations, relationList;
    	// HashMap value order is unspecified, so relations are not exported in query order.
    	allRelations= new Vector(this.relations.values());
   	// creating new empty vector
    	relationList = new Vector();
    	//moves over values copying the relations.
        for(int i=0;i<allRelations.size();i++){
            ResourceRelation[] relArray = (ResourceRelation[])allRelations.get(i);
            for(int j=0;j<relArray.length;j++){
                relationList.add(relArray[j]);
                    }
        }//for
        //converting to array.
        ResourceRelation[] theRelations = new ResourceRelation[relationList.size()];
        relationList.copyInto(theRelations);
        return theRelations;
    }//getRelations()


   /**
        Command-line entry point. Without arguments, lists the graphs and the file formats;
	with a graph database and an SQL statement, runs the statement and prints the resulting
	resources; with a file name and a file format after them, also exports the resources.
	*
	*@param args [graph database, SQL statement [, file name, file format]]
	*
    */	
    public static void main(String[] args){
	try {
	    ResourceBrowser browser = new ResourceBrowser();
	    // With fewer than two arguments, the graphs and formats are listed and no query runs.
	    if (args.length < 2) {
		for (String graph : browser.getGraphs()) System.out.println(graph);
		for (String format : browser.getFileFormats()) System.out.println(format);
		return;
	    }
	    // The arguments are in the order database, then SQL, while executeSQL takes the SQL first.
	    browser.executeSQL(args[1], args[0]);
	    for (Resource r = browser.nextResource(); r != null; r = browser.nextResource())
		System.out.println(r.toHTML());
	    // Exporting needs four arguments. writeToFile re-runs the query, so the resources printed
	    // above are read a second time.
	    if (args.length > 3)
		System.out.println("Export to " + args[2] + (browser.writeToFile(args[2], args[3]) ? " succeeded" : " failed"));
	}
	catch (SQLException | RuntimeException e) {
	    System.out.println("ERROR: " + e.getMessage());
	}
    }//main

 }//class
