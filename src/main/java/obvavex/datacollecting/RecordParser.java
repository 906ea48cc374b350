package obvavex.datacollecting;

/**
 * This represents the implementation interface.
 */

public interface RecordParser
{
	/**
	 * Converts data to String and calls putData for the whole package
	 * and the buffers data.
	 *
	 * @param data new characters of a record.
	 */
	public void putData(String data);
}
