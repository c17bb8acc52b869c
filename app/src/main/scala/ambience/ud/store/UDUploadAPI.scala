/*
 * Declares the JSON shape of a file upload record: file metadata, an Access list of role names,
 * the ids of its chunks and its size. Circe codecs come from the default configuration, so JSON
 * keys match the Scala field names.
 */
package ambience.ud.store
import io.circe.Decoder
import io.circe.Encoder
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

object UDUploadAPI {
  final case class Access(roles: List[String])

  final case class FileUpload(
      name: String,
      description: String,
      category: String,
      contentType: String,
      access: Access,
      chunkIds: List[String],
      fileSize: Int
  )
  object FileUpload {
    given io.circe.derivation.Configuration = io.circe.derivation.Configuration.default

    implicit val decode: Decoder[FileUpload] = ConfiguredDecoder.derived[FileUpload]
    implicit val encode: Encoder[FileUpload] = ConfiguredEncoder.derived[FileUpload]

    /**
     * The derived FileUpload codecs above need codecs for the nested access field, and find these
     * because they are in scope in the same object.
     */
    implicit val decode2: Decoder[Access] = ConfiguredDecoder.derived[Access]
    implicit val encode2: Encoder[Access] = ConfiguredEncoder.derived[Access]
  }
}
