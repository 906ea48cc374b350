package obvavex.datacollecting;

/**
 * Used in errors while transforming a record.
 *
 * @see obvavex.datacollecting.Record
 */

public class TransformException extends Exception {}
