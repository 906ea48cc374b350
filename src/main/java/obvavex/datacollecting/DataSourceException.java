package obvavex.datacollecting;

/**
 * Used in errors while reading a data source.
 *
 * @see obvavex.datacollecting.DataSource
 */

public class DataSourceException extends Exception {
	public DataSourceException(String message) { super(message); }
}
