package obvavex.datacollecting;

/**
 * This represents the implementation interface.
 */

public interface Transformer {
	/**
	 * This interface demands to have transform method used in transformation
	 * of records.
	 *
	 */
	public Record transform (Record in)
		throws TransformException;
}
