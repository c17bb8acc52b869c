/*
 * Types a snapshot's name separately from its SnapshotId, though both wrap plain strings.
 */
package ambience.cms

final case class SnapshotName(value: String) extends AnyVal
