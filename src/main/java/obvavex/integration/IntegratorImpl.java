/*
 * Builds and fills per-graph resource databases from raw data records, each graph living in its
 * own database named by the configured resources prefix, an underscore and the graph name. The
 * constructor loads the connection settings and three field maps for IntegratorHelper. addGraph
 * creates a graph database from a script, and getGraphs and getSources read back what exists.
 * integrate starts an IntegrationThread that runs doIntegration, which reads records through
 * RecordReader, hands them to IntegratorHelper and records in each raw record's integratedTo list
 * which graphs have taken it. The task counter, the thread list, the error list and the listeners
 * are shared between callers and those threads.
 */
package obvavex.integration;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import obvavex.LogListener;
import obvavex.datacollecting.DataSourceDescription;
import obvavex.datacollecting.Record;
import obvavex.util.DbTools;
import obvavex.util.Tools;

/**
 * Implementation of Integrator interface
 *
 */
public class IntegratorImpl implements Integrator
{
    private IntegratorHelper iHelper;
    private Properties dbConfig;
    /**
     * Changed only through the synchronized taskStarted and taskEnded and read through the
     * synchronized workInProgress, so threads see one consistent count.
     */
    private int integrationTasks = 0;  // if > 0, work in progress
    /**
     * Each thread is added by integrate and removes itself when its run ends; readers take a
     * toArray snapshot so that a thread finishing mid-loop does not disturb them.
     */
    private Vector tasks = new Vector();  // the IntegrationThreads running
    /**
     * Filled by logError from every integration run of this instance; nothing in this class clears
     * it, so getErrors also returns messages from earlier runs.
     */
    private Vector errors = new Vector();  // messages of the errors met while integrating
    private LogListener logListener;
    /**
     * Wrapped as synchronized because setLogListener writes it from callers while log reads it
     * from integration threads.
     */
    private Map graphListeners = Collections.synchronizedMap(new HashMap());  // graph name -> LogListener

    /**
     * Loads dbconfig and the document, actor-channel and name-format field maps from the config
     * directory; a map that fails to load is only reported on standard output and is passed to
     * IntegratorHelper as null.
     */
    public IntegratorImpl()
    {
        // Load integrator runtime configuration
        dbConfig = Tools.loadProperties(Tools.PATH_DBCONFIG);
        // A failed load does not stop construction; every later method reads dbConfig and relies
        // on it being present.
        if (dbConfig == null) System.out.println("ERROR: Could not load dbconfig.properties");

        // Load all field mappings
        Properties documentMap = Tools.loadProperties("config" + File.separator + "fieldmap_document.properties");
        if (documentMap == null) System.out.println("ERROR: Could not load fieldmap_document.properties");

        Properties actorChannelMap = Tools.loadProperties("config" + File.separator + "fieldmap_actorchannel.properties");
        if (actorChannelMap == null) System.out.println("ERROR: Could not load fieldmap_actorchannel.properties");

        Properties qnFormatMap = Tools.loadProperties("config" + File.separator + "fieldmap_qnformat.properties");
        if (qnFormatMap == null) System.out.println("ERROR: Could not load fieldmap_qnformat.properties");

        // Init IntegratorHelper with loaded mappings
        iHelper = new IntegratorHelper(documentMap, actorChannelMap, qnFormatMap);
    }

    /**
     * Creates the graph's database only when SHOW DATABASES finds no match, so calling this for an
     * existing graph leaves its tables and data untouched; SQL errors are logged to the listeners
     * rather than thrown, so the caller cannot tell success from failure.
     */
    public void addGraph(String graphName) throws IllegalArgumentException
    {
        if (graphName == null || graphName.length() < 1)
        {
            throw new IllegalArgumentException("graphName was null or empty");
        }

        // For example, prefix "res" and graph "demo" give "res_demo"; getGraphs strips the same
        // prefix back off.
        String dbName = dbConfig.getProperty("dbname_resources") + "_" + graphName;
        Connection d = null;
        Statement dst = null;
        PreparedStatement dps = null;
        ResultSet dres = null;

        try
        {
            d = DbTools.createDbConnection(dbConfig);
            dst = d.createStatement();

            // Check if the database exists already
            dps = d.prepareStatement("SHOW DATABASES LIKE ?");
            dps.setString(1, dbName);
            dres = dps.executeQuery();
            if (dres.next() == true)
            {
                // Already exists
            }
            else
            {
                // Create the database from resourcegraph empty constr. script
                String scriptFile = Tools.readFile(Tools.PATH_RESOURCEGRAPH_SQL);

                if (scriptFile != null)
                {
                    int ind = 0;
                    dst.executeUpdate("CREATE DATABASE IF NOT EXISTS " + quoteIdentifier(dbName) +
                                      " CHARACTER SET utf8");
                    // The script's statements name no database, so USE is needed for them to
                    // create their tables in the new database rather than in the connection's
                    // default one.
                    dst.executeUpdate("USE " + quoteIdentifier(dbName));
                    debug("Creating database from script");

                    // The script is split at every semicolon: "CREATE TABLE A (...);CREATE TABLE B
                    // (...);" runs two statements, and any text after the last semicolon is never
                    // executed.
                    ind = scriptFile.indexOf(";");
                    int indAccum = 0; // Index offset

                    while (ind != -1)
                    {
                        String subStr = scriptFile.substring(indAccum, ind);
                        debug("SQL: " + subStr);
                        dst.executeUpdate(subStr);
                        // Restarting one character past the semicolon keeps it out of the next
                        // piece.
                        indAccum = ind + 1;
                        ind = scriptFile.indexOf(";", indAccum);
                    }
                }
                else
                {
                    // Error, could not load script.
                    log(graphName, "ERROR: Error loading sql script file: resourcegraph.sql");
                }

            }
        }
        catch (SQLException e)
        {
            // Errors here go through log, not logError, so they reach the listeners but never
            // appear in getErrors.
            log(graphName, "ERROR: " + e.getMessage());
        }
        finally
        {
            try { if (dres != null) dres.close(); }
            catch (SQLException e) { /* ignore */ }

            try { if (dps != null) dps.close(); }
            catch (SQLException e) { /* ignore */ }

            try { if (dst != null) dst.close(); }
            catch (SQLException e) { /* ignore */ }

            try { if (d != null) d.close(); }
            catch (SQLException e) { /* ignore */ }
        }
    }

    /**
     * Lists graph names by finding databases whose names start with the resources prefix and
     * cutting off that prefix plus one separator character, so "res_demo" with prefix "res"
     * becomes "demo"; on an SQL error the list gathered so far is returned.
     */
    public List getGraphs()
    {
        Vector graphList = new Vector();

        Connection d = null;
        Statement dst = null;
        ResultSet dres = null;

        try
        {
            d = DbTools.createDbConnection(dbConfig);
            dst = d.createStatement();

            // Search for all special resource graph databases
            dres = dst.executeQuery("SHOW DATABASES LIKE '" +
                                    dbConfig.getProperty("dbname_resources") +
                                    "%'");

            while (dres.next())
            {
                graphList.addElement(
                    dres.getString(1).substring(
                        dbConfig.getProperty("dbname_resources").length()+1)
                );
                // ^ Strip db name_resources
            }


        }
        catch (SQLException e)
        {
            log(null, "ERROR: " + e.getMessage());
        }
        finally
        {
            try { if (dres != null) dres.close(); }
            catch (SQLException e) { /* ignore */ }

            try { if (dst != null) dst.close(); }
            catch (SQLException e) { /* ignore */ }

            try { if (d != null) d.close(); }
            catch (SQLException e) { /* ignore */ }
        }

        return graphList;
    }

    /**
     * Returns one String[2] per row of the graph's DataSources table, holding the source ID and
     * the integrated column as strings; an SQL error, including a missing graph database, is
     * logged and yields an empty or partial list.
     */
    public List getSources(String graphName) throws IllegalArgumentException
    {
        if (graphName == null || graphName.length() < 1)
        {
            throw new IllegalArgumentException("graphName was null or empty");
        }

        String dbName = dbConfig.getProperty("dbname_resources") + "_" + graphName;


        Vector sources = new Vector();
        Connection d = null;
        Statement dst = null;
        ResultSet dres = null;

        try
        {
            d = DbTools.createDbConnection(dbConfig);
            dst = d.createStatement();

            // quoteIdentifier keeps a backtick in the graph name from ending the identifier early.
            dst.execute("USE " + quoteIdentifier(dbName));

            dres = dst.executeQuery("SELECT sourceID, integrated FROM DataSources");


            while (dres.next())
            {
                String[] strarr = new String[2];
                strarr[0] = dres.getString(1);
                strarr[1] = dres.getString(2);
                sources.addElement(strarr);
            }


        }
        catch (SQLException e)
        {
            log(graphName, "ERROR: " + e.getMessage());
        }
        finally
        {
            try { if (dres != null) dres.close(); }
            catch (SQLException e) { /* ignore */ }

            try { if (dst != null) dst.close(); }
            catch (SQLException e) { /* ignore */ }

            try { if (d != null) d.close(); }
            catch (SQLException e) { /* ignore */ }
        }

        return sources;
    }

    /**
     * Integrate data raw data into resource graph.
     * Creates new thread and returns immediately.
     * Using workInProgress(), the status of the integration can be
     * asked
     */
    public void integrate(DataSourceDescription[] sources, String graphName)
        throws IntegrationException
    {
        // The counter is raised before the thread starts, so workInProgress is already true when
        // this method returns; the thread lowers it when its run ends.
        taskStarted();
        IntegrationThread t = new IntegrationThread(this, sources, graphName);
        tasks.add(t);
        t.start();
        log(graphName, "Integration started");
    }


    /**
     * Integrates data from one or more DataSources.
     * It is assumed that the DataSource exists in the raw_data
     */
    private void doIntegration(DataSourceDescription[] sourcesToIntegrate,
                               String graphName)
    {
        Connection rawDb;                     // Raw data DB connection
        Connection graphDb; Statement graphSt; // Resource graph db conn.

        ResultSet dsRes;

        String dbUrlRaw = dbConfig.getProperty("dbname_rawdata");
        String dbName = dbConfig.getProperty("dbname_resources") + "_" +
                        graphName;

        rawDb = null;
        graphDb = null; graphSt = null;  dsRes = null;

        // An SQLException anywhere in this block abandons all remaining sources. An
        // IntegrationException from IntegratorHelper is caught per record, so one bad record only
        // adds to the error list and the loop goes on.
        try
        {
            log(graphName, "raw db: " + dbUrlRaw);
            rawDb = DbTools.createDbConnection(dbConfig, dbUrlRaw);

            RecordReader rReader = new RecordReader(rawDb);

            // Connect to resource graph
            graphDb = DbTools.createDbConnection(dbConfig, dbName);
            graphSt = graphDb.createStatement();

            // Start raw data iteration


            for (int j = 0; j < sourcesToIntegrate.length; j++)
            {
                String sourceID = sourcesToIntegrate[j].getId();

                // Check if the datasource exists, if not, insert it
                String dsSelStr = "SELECT * FROM DataSources where sourceID=" +
                                  DbTools.SQLstr(sourceID, 100);
                debug(dsSelStr);
                dsRes = graphSt.executeQuery(dsSelStr);

                // A source is inserted into DataSources once, dated with the current day; later
                // runs for the same source find the row and leave its date unchanged.
                if ( !dsRes.next())
                {
                    // The datasource does not exist in the resource graph db
                    // Make a new entry

                    String dsInsertStr = "INSERT INTO DataSources SET sourceID=" +
                                         DbTools.SQLstr(sourceID, 100) +
                                         ", integrated=CURDATE()";
                    debug(dsInsertStr);
                    graphSt.executeUpdate(dsInsertStr);
                }

                rReader.getRecords(sourcesToIntegrate[j]);

                Record r = null;

                while ( (r = rReader.nextRecord()) != null)
                {
                    String recID = r.getID();
                    String toIntStr = r.getIntegratedTo();
                    // A null list is treated as empty, so both the check and the value appended
                    // below work on a string.
                    if (toIntStr == null) toIntStr = "";

                    if (isIntegratedTo(toIntStr, graphName))
                    {
                        // Already integrated, skip
                        debug("*** Record already integrated, continuing");
                        continue;
                    }

                    // Name-format records are marked before their integration is attempted, so a
                    // record whose integration throws is still marked and is skipped by later
                    // runs.
                    if (sourcesToIntegrate[j].getDataFormat().equals("quick_format_name"))
                    {
                        // Mark record as integrated to this resourcegraph
                        String recUpdateStr = "UPDATE DataRecord SET integratedTo=? WHERE id=" +
                                              DbTools.SQLstr(recID, Record.IDLENGTH) + " AND source="
                                              + DbTools.SQLstr(sourceID, 100);

                        debug(recUpdateStr);
                        // The graph name is appended with a trailing comma, turning "g1," into
                        // "g1,g2,", which is the form isIntegratedTo matches on.
                        updateIntegratedTo(rawDb, recUpdateStr, toIntStr + graphName + ",");
                    }

                    if (sourcesToIntegrate[j].getDataFormat().equals("quick_format_name"))
                    {
                        debug("Starting name format integration");

                        try
                        {
                            iHelper.integrateNameQuickFormat(graphDb, sourceID, r);
                        }
                        catch (IntegrationException e)
                        {
                            log(graphName, "An exception occured when trying to integrate a namequickformat record:");
                            logError(graphName, e.getMessage());
                            log(graphName, "Continuing anyway...");
                        }
                    }
                    else
                    {
                        // First integrate all documents, and afterhand the references
                        debug("*** Starting document integration");

                        try
                        {
                            // Document records are not marked in this first pass; if they were,
                            // the reference pass below would find them already integrated and skip
                            // every one.
                            iHelper.integrateDocument(graphDb, sourceID, r);
                        }
                        catch (IntegrationException e)
                        {
                            log(graphName, "An exception occured when trying to integrate a document record:");
                            logError(graphName, e.getMessage());
                            log(graphName, "Continuing anyway...");
                        }

                    }
                }

                // Resolve references as well
                if (sourcesToIntegrate[j].getDataFormat().equals("quick_format_name") == false)
                {
                    // Second pass over the same source, only for formats other than
                    // quick_format_name, so that references are resolved after all of the source's
                    // documents have reached the graph.
                    rReader.getRecords(sourcesToIntegrate[j]);

                    Record r2 = null;

                    while ( (r2 = rReader.nextRecord()) != null)
                    {
                        String toIntStr = r2.getIntegratedTo();
                        if (toIntStr == null) toIntStr = "";

                        if (isIntegratedTo(toIntStr, graphName))
                        {
                            // Already integrated, skip
                            debug("*** DocRecord already integrated (skip)");
                            continue;
                        }

                        // Mark record as integrated to this resourcegraph
                        String recUpdateStr = "UPDATE DataRecord SET integratedTo=? WHERE id=" +
                                              DbTools.SQLstr(r2.getID(), Record.IDLENGTH) + " AND source="
                                              + DbTools.SQLstr(sourceID, 100);

                        debug(recUpdateStr);
                        // Marking comes before resolving, so a record whose references fail to
                        // resolve is still recorded as integrated to this graph.
                        updateIntegratedTo(rawDb, recUpdateStr, toIntStr + graphName + ",");

                        debug("*** Starting to resolve document references");
                        try
                        {
                            iHelper.resolveDocumentReferences(graphDb, r2, sourceID);
                        }
                        catch (IntegrationException e)
                        {
                            log(graphName, "An exception occured when trying to resolve document references:");
                            logError(graphName, e.getMessage());
                            log(graphName, "Continuing anyway...");
                        }
                    }
                }
            }

            rReader.close();
        }
        catch (SQLException e)
        {
            logError(graphName, "doIntSQLERROR: " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            try { if (rawDb != null) rawDb.close(); }
            catch (SQLException e) { /* ignore */ }

            try { if (dsRes != null) dsRes.close(); }
            catch (SQLException e) { /* ignore */ }

            try { if (graphSt != null) graphSt.close(); }
            catch (SQLException e) { /* ignore */ }

            try { if (graphDb != null) graphDb.close(); }
            catch (SQLException e) { /* ignore */ }
        }
    }


    /**
     * Whether a record's list of graphs (DataRecord.integratedTo, each name
     * followed by a comma) names the given graph as a whole
     */
    private static boolean isIntegratedTo(String integratedTo, String graphName)
    {
        // Wrapping in commas makes the match whole-name only. With "g1,g2," a check for "g2"
        // searches ",g1,g2," for ",g2," and succeeds, while a check for "g" looks for ",g," and
        // fails; an empty list never matches.
        return ("," + integratedTo).indexOf("," + graphName + ",") != -1;
    }

    /**
     * The SQL must carry one placeholder, which receives value; the statement is closed even when
     * the update fails, and the SQLException still reaches the caller.
     */
    private static void updateIntegratedTo(Connection con, String sql, String value)
        throws SQLException
    {
        PreparedStatement ps = con.prepareStatement(sql);
        try
        {
            ps.setString(1, value);
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    private static String quoteIdentifier(String name)
    {
        // Backticks inside the name are doubled so that they stay part of the identifier, turning
        // a`b into `a``b`.
        return "`" + name.replaceAll("`", "``") + "`";
    }

    public void setLogListener(LogListener listener)
    {
        // This listener receives every message this instance logs, whatever the graph.
        logListener = listener;
    }

    /**
     * Set logging listener. You may put a new listener on the fly
     * to track the status of the work in progress.
     */
    public String setLogListener(String graphName, LogListener listener)
    {
        // Replaces any earlier listener for the graph; the returned text describes the first
        // running thread for that graph, or is null when none is running.
        graphListeners.put(graphName, listener);
        Object[] running = tasks.toArray();
        for (int i = 0; i < running.length; i++)
        {
            if (((IntegrationThread) running[i]).graph.equals(graphName))
                return ((IntegrationThread) running[i]).getDescription();
        }
        return null;
    }

    /**
     * Returns true if integrating or any other task is running in the
     * background
     */
    public synchronized boolean workInProgress()
    {
        return integrationTasks > 0;
    }

    public String[] getCurrentTasks()
    {
        // Gives one description per running thread, in the order the threads were added.
        Object[] running = tasks.toArray();
        String[] descriptions = new String[running.length];
        for (int i = 0; i < running.length; i++)
        {
            descriptions[i] = ((IntegrationThread) running[i]).getDescription();
        }
        return descriptions;
    }

    /**
     * Used to keep an accurate reference count (integrations in progress)
     */
    protected synchronized void taskStarted()
    {
        integrationTasks++;
    }

    /**
     * @see taskStarted
     */
    protected synchronized void taskEnded()
    {
        // Called from IntegrationThread.run after doIntegration has returned.
        integrationTasks--;
    }

    /**
     * If work is complete but errors occurred, report them here
     */
    public String[] getErrors()
    {
        // toArray fills a new array, so errors logged later do not change what a caller already
        // holds.
        return (String[]) errors.toArray(new String[0]);
    }

    /**
     * Prints a message and hands it on to the log listener of all integrations
     * and to the one of the graph
     */
    private void log(String graphName, String msg)
    {
        System.out.println(msg);
        // getGraphs logs with a null graph name; such a message reaches only the all-graphs
        // listener and a listener registered under null, if any.
        LogListener graphListener = (LogListener) graphListeners.get(graphName);
        if (logListener != null) logListener.logMessage(msg);
        if (graphListener != null) graphListener.logMessage(msg);
    }

    /**
     * Logs the message of an error met while integrating and keeps it for getErrors
     */
    private void logError(String graphName, String msg)
    {
        errors.add(msg);
        log(graphName, msg);
    }

    /**
     * Debug message hook; messages are currently discarded
     */
    public static void debug(String s)
    {
    }

    // Command-line entry point
    public static void main(String args[]) throws Exception
    {
        // args[0] is the data source ID and args[1] the graph name, whose database is created
        // first if it is missing.
        if (args.length < 2)
        {
            System.out.println("Give datasource id as first parameter & name of resourcegraph as second parameter.");
            return;
        }

        Integrator i = new IntegratorImpl();
        i.addGraph(args[1]);

        DataSourceDescription dsd = new DataSourceDescription(args[0], "", "", 1,
                "", false);

        DataSourceDescription[] dsdar = new DataSourceDescription[1];
        dsdar[0] = dsd;

        // integrate returns at once; the JVM keeps running until the integration thread, which is
        // not a daemon, finishes.
        i.integrate(dsdar, args[1]);
    }

    // Integration thread
    class IntegrationThread extends Thread
    {
        /**
         * The IntegratorImpl whose task counter this thread lowers when its run ends.
         */
        private IntegratorImpl parent;
        private DataSourceDescription[] sources;
        private String graph;

        public IntegrationThread(IntegratorImpl parent, DataSourceDescription[] sources, String graph)
        {
            this.parent = parent;
            this.sources = sources;
            this.graph = graph;
        }

        /**
         * The thread removes itself from tasks before lowering the counter, so once workInProgress
         * reports false, getCurrentTasks lists none of the finished threads.
         */
        public void run()
        {
            doIntegration(sources, graph);
            tasks.remove(this);
            parent.taskEnded();
        }

        public String getDescription()
        {
            String ids = "";
            for (int i = 0; i < sources.length; i++)
            {
                // Sources "a" and "b" into graph "g" give "Integrating a, b into graph g".
                ids += (i > 0 ? ", " : "") + sources[i].getId();
            }
            return "Integrating " + ids + " into graph " + graph;
        }


    }
}
