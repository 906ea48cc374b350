package obvavex.datacollecting;

/**
 * A source of metadata records (a file, an OAI-PMH repository...).
 */
public interface DataSource {
	/**
	 * Reads the records of the source and hands them to its record parser.
	 *
	 * @throws DataSourceException if the source cannot be read.
	 */
	public void update() throws DataSourceException;
}
