/*
 * Pairs a set of ids, duplicates collapsed, with one priority for all.
 */
package ambience.queuemonitor

final case class BulkPriorityRequest(ids: Set[String], priority: Int)
