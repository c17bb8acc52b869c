/*
 * Helpers for OCR request handling: converting a MongoDB document to circe JSON, building a
 * document from a file's name, MIME type and bytes, resolving language and locale from an
 * Accept-Language value, detecting Windows, and guessing MIME types from file extensions.
 */
package ambience.ocr

import java.util.Locale

import com.alvator.arch.LoggingHelper2
import com.alvator.webserver.I18N
import org.mongodb.scala.bson.collection.immutable.Document

object Util extends LoggingHelper2 {
  import io.circe._, io.circe.parser._
  import com.alvator.mongodb.BsonUtils.toJson

  def docToJson(doc: Document): Either[String, Json] =
    // A JSON parse failure is reduced to its message text, so callers receive only a string error.
    parse(toJson(doc)) match {
      case Left(err)   => Left(err.getMessage)
      case Right(json) => Right(json)
    }

  def buildDocument(filename: String, mimeType: String, bytes: Array[Byte]): Document =
    Document()
      .updated("filename", filename)
      .updated("mimeType", mimeType)
      .updated("bytes",    bytes)

  def getLanguage(acceptLanguage: Option[String]): I18N.Language = {
    I18N.parseAcceptLanguage(acceptLanguage)
  }
  def getLocale(acceptLanguage: Option[String]): Locale = {
    val lang = Util.getLanguage(acceptLanguage)
    I18N.getLocale(lang)
  }
  def isWindows: Boolean = {
    // Lower-casing first lets a name such as "Windows 10" match "win".
    val os = System.getProperty("os.name").toLowerCase
    os.contains("win")
  }
  def getMimeType(name: String): String =
    // Matching is case-sensitive and exact, so "scan.PDF" or "photo.jpg" falls through to
    // application/octet-stream.
    if (name.endsWith(".pdf"))       "application/pdf"
    else if (name.endsWith(".png"))  "image/png"
    else if (name.endsWith(".jpeg")) "image/jpeg"
    else if (name.endsWith(".tiff")) "image/tiff"
    else                             "application/octet-stream"
}
