/*
 * Immutable pairing of a string id with one OCRInfo value, compared by both fields.
 */
package ambience.ocr

final case class CancelRequest(id: String, ocrInfo: OCRInfo)
