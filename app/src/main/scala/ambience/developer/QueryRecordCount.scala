/*
 * Holds one integer record count, wrapped in an immutable case class.
 */
package ambience.developer

final case class QueryResultRecordCount(recordCount: Int)
