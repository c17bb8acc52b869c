/*
 * Immutable request pairing an id with its OCR info and an optional status.
 */
package ambience
package ocr
final case class FinishRequest(id: String, ocrInfo : OCRInfo, status: Option[String])
