/*
 * Ties an image id to its page index and PDF origin.
 */
package ambience.ocr

final case class ImageInfo(id: ImageId, pageIdx: PageIdx, fromPDF: Boolean)
