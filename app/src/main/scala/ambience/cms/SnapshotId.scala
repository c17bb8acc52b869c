/*
 * Gives snapshot identifiers a distinct type, kept as an AnyVal wrapper around a string.
 */
package ambience.cms

final case class SnapshotId(value: String) extends AnyVal
