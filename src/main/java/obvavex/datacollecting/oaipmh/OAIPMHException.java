/*
 * Checked exception raised by the OAI-PMH harvesting classes; the data source rewraps its message
 * into a DataSourceException.
 */
package obvavex.datacollecting.oaipmh;

public class OAIPMHException extends Exception {
	public OAIPMHException() { super(); }
	public OAIPMHException(String message) { super(message); }
	public OAIPMHException(String message, Throwable cause) { super(message, cause); }
	public OAIPMHException(Throwable cause) { super(cause); }
}
