/*
 * Immutable request payload carrying a plain string id alongside a typed UploadId.
 */
package ambience.ocr

final case class DeleteUploadRequest(
    id: String,
    uploadId: UploadId
)
