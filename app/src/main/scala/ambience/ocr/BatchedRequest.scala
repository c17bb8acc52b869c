/*
 * Immutable batch holding a list of OCRInfo items, an integer start index and a return URL string.
 */
package ambience.ocr

final case class BatchedRequest(
  items: List[OCRInfo],
  startIndex: Int,
  retUrl: String
)
