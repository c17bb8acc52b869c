/*
 * Pairs a field identifier with the value accepted for it.
 */
package ambience.ocr

final case class CorrectValueInfo(fieldId: String, value: String)
