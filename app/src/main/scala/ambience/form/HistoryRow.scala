/*
 * Records a user, a numeric timestamp and a result text for one history entry.
 */
package ambience.form

final case class HistoryRow(user: String, timestamp: Long, result: String)
