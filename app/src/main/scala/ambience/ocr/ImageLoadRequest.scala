/*
 * Carries a raw string image id with its upload id and page index.
 */
package ambience.ocr

final case class ImageLoadRequest(id: String, uploadId: UploadId, pageIdx: PageIdx)
