/*
 * Holds an uploaded file's id, name, byte size and an untyped JSON upload date.
 */
package ambience.ocr

final case class UploadInfo(
    id: String,
    filename: String,
    byteCount: Long,
    uploadDate: io.circe.Json
)
