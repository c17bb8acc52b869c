/*
 * Defines the JSON shape of an uploaded file's metadata record, with circe codecs derived for it
 * and its nested list of access roles.
 */
package ambience.ud.store

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

object BinUploadAPI {
  final case class FileUpload(
    name       : String,
    description: String,
    category   : String,
    contentType: String,
    access     : Access,
    store      : String,
    contentId  : String,
    fileSize   : Int
  )

  object FileUpload {
    implicit val decode: Decoder[FileUpload] = deriveDecoder
    implicit val encode: Encoder[FileUpload] = deriveEncoder
    /**
     * The Access codecs sit in this object, so the FileUpload derivation here finds them through
     * lexical scope.
     */
    implicit val decode2: Decoder[Access] = deriveDecoder
    implicit val encode2: Encoder[Access] = deriveEncoder
  }

  final case class Access(roles: List[String])
}
