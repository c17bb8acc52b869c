/*
 * Immutable request payload carrying a plain string id and a typed FieldId.
 */
package ambience.ocr

final case class DeleteCropRequest(id: String, fieldId: FieldId)
