/*
 * Immutable value grouping six attachment fields; case-class equality and hashing compare all of
 * them.
 */
package ambience.ocr

final case class AttachmentInfo(
  name: String,
  store: String,
  uuid: String,
  by: String,
  when: Long,
  size: Int
)
