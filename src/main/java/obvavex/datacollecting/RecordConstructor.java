package obvavex.datacollecting;

/**
 * An interface for the different kinds of record construction implementations.
 */
public interface RecordConstructor {
	/**
	 * This interface demands to have an constructRecord used in reconstructing
	 * records from original XMLs.
	 *
	 * @param xmlIn The original XML (more or less).
	 * @return the record (will be sent to storing)
	 * @throws IllegalArgumentException Should be thrown when there is problems parsing the original XML.
	 */
	public Record constructRecord (String xmlIn)
		throws IllegalArgumentException;
}
