/*
 * Immutable value tying a selection to an upload, image and page; dpi defaults to None when not
 * given.
 */
package ambience.ocr

final case class CroppedInfo(
    uploadId: UploadId,
    imageId: ImageId,
    pageIdx: PageIdx,
    selection: Selection,
    dpi: Option[Int] = None
)
