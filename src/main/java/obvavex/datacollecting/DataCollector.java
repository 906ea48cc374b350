/*
 * Reads a source id, a data format, a location and an optional date from the command line, and
 * picks a record constructor and transformer for the format, printing usage for any other format.
 * It then makes sure the raw-data database and its tables exist and registers the source. A parser
 * is set over a DataStorage that writes to that database and to data/<sourceID>.xml. A data source
 * chosen by the location's scheme feeds the parser, and the connection is closed at the end
 * whether or not the run fails.
 */
package obvavex.datacollecting;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import obvavex.datacollecting.dcxml.DCXMLRecordConstructor;
import obvavex.datacollecting.dcxml.DCXMLTransformer;
import obvavex.datacollecting.dcxml.OAICiteseerRecordConstructor;
import obvavex.datacollecting.dcxml.OAICiteseerTransformer;
import obvavex.datacollecting.file.FileDataSource;
import obvavex.datacollecting.oaipmh.OAIPMHDataSource;
import obvavex.datacollecting.oaipmh.OAIPMHRecordParser;
import obvavex.datacollecting.quickformat.QuickformatDocumentRecordConstructor;
import obvavex.datacollecting.quickformat.QuickformatNameRecordConstructor;
import obvavex.datacollecting.quickformat.QuickformatRecordParser;
import obvavex.datacollecting.quickformat.QuickformatTransformer;
import obvavex.util.DbTools;
import obvavex.util.Tools;

/**
 * Command-line start of data collecting: reads the records of a file or an
 * OAI-PMH repository and stores them in the raw-data database.
 */
public class DataCollector {

	public static void main(String[] args) {
		// With fewer than three arguments the format is empty, so it reaches the usage branch
		// before args[0] or args[2] is read; two arguments, for example, print the usage.
		String dataFormat = args.length < 3 ? "" : args[1];
		RecordConstructor constructor;
		Transformer transformer;
		if (dataFormat.equals("dcxml")) {
			constructor = new DCXMLRecordConstructor();
			transformer = new DCXMLTransformer();
		} else if (dataFormat.equals("oai_citeseer")) {
			constructor = new OAICiteseerRecordConstructor();
			transformer = new OAICiteseerTransformer();
		} else if (dataFormat.equals("quick_format_document")) {
			constructor = new QuickformatDocumentRecordConstructor();
			transformer = new QuickformatTransformer();
		} else if (dataFormat.equals("quick_format_name")) {
			constructor = new QuickformatNameRecordConstructor();
			transformer = new QuickformatTransformer();
		} else {
			System.out.println("Usage: DataCollector <sourceID> <dataFormat> <location> [<from yyyy-mm-dd>]");
			System.out.println("dataFormat: dcxml, oai_citeseer, quick_format_document or quick_format_name");
			return;
		}
		String sourceID = args[0];
		String location = args[2];

		Properties dbConfig = Tools.loadProperties(Tools.PATH_DBCONFIG);
		Connection conn = null;
		try {
			conn = DbTools.createDbConnection(dbConfig);
			Statement st = conn.createStatement();
			String dbName = dbConfig.getProperty("dbname_rawdata");
			// IF NOT EXISTS lets repeated runs reuse the database, and USE makes the script's
			// statements below run in it.
			st.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + dbName + "` CHARACTER SET utf8");
			st.execute("USE `" + dbName + "`");
			// The schema script is split at each semicolon, and blank pieces such as the one after
			// the last semicolon are skipped, because executeUpdate takes one statement at a time.
			for (String sql : Tools.readFile(Tools.PATH_RAWDATA_SQL).split(";")) {
				if (sql.trim().length() > 0)
					st.executeUpdate(sql);
			}
			// INSERT IGNORE keeps an existing source id from failing the run, so the same source
			// can be collected again.
			st.executeUpdate("INSERT IGNORE INTO DataSource SET id=" + DbTools.SQLstr(sourceID, 100));
			st.close();

			// The data folder must exist before DataStorage is given its file.
			new File("data").mkdirs();
			DataStorage storage = new DataStorage(sourceID, conn, new File("data", sourceID + ".xml"), transformer);
			RecordParser parser;
			// Both quickformat formats use the quickformat parser, while dcxml and oai_citeseer
			// use the OAI-PMH parser.
			if (dataFormat.startsWith("quick_format"))
				parser = new QuickformatRecordParser(constructor, storage);
			else
				parser = new OAIPMHRecordParser(constructor, storage);

			Properties params = new Properties();
			params.setProperty(Tools.DATASOURCE_PARAM_LOCATION, location);
			if (args.length > 3)
				params.setProperty(Tools.DATASOURCE_PARAM_UPDATED, args[3]);
			DataSource source;
			// Only an http or https location is harvested over OAI-PMH; any other location is read
			// as a file, whatever the format.
			if (location.startsWith("http://") || location.startsWith("https://"))
				source = new OAIPMHDataSource(params, parser);
			else
				source = new FileDataSource(params, parser);
			source.update();
			System.out.println("Stored the records of " + location + " as source " + sourceID);
		} catch (SQLException | DataSourceException | IllegalArgumentException e) {
			// Failures are printed rather than thrown, so main returns normally after an error.
			System.out.println("ERROR: " + e.getMessage());
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) { /* ignore */ }
		}
	}
}
