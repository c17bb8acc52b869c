/*
 * Immutable case class holding one run's chain set, mode, timing, owner, record count and status.
 */
package ambience.etl

final case class Running(id: String, chainSetId: String, mode: String, started: Long,
                         stopped: Option[Long], owner: String, description: String,
                         recordCount: Long, status: String)
