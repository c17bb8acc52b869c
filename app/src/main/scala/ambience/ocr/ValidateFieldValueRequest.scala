/*
 * Pairs a string id and a FieldId with a raw string value.
 */
package ambience.ocr

final case class ValidateFieldValueRequest(id: String, fieldId: FieldId, value: String)
