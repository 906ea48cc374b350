package obvavex.datacollecting.dcxml;

import obvavex.datacollecting.Record;
import obvavex.datacollecting.TransformException;
import obvavex.datacollecting.Transformer;
import obvavex.util.Tools;

/**
 * Transforms records from the DCXML -format to EXPORTED format.
 * See DCXMLTransformWorker .
 *
 * @see obvavex.datacollecting.Transformer
 */

public class DCXMLTransformer implements Transformer {
	/**
	 * Transforms records from the DCXML -format to EXPORTED format.
	 * See DCXMLTransformWorker .
	 *
	 * @see obvavex.datacollecting.Transformer
	 * @param in The original record.
	 * @return The transformed record.
	 * @throws obvavex.datacollecting.TransformException if in is null.
   */
	public Record transform (Record in) throws TransformException {
		// A null record becomes a TransformException, which DataStorage.addRecord turns into a
		// false result. Actor names use Tools.ACTOR_OTHER.
		if (in != null)
			return DCXMLTransformWorker.transform(in, Tools.ACTOR_OTHER);
		else
			throw new TransformException();
	}
}
