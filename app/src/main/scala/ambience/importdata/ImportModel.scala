/*
 * Defines the JSON data shapes for a file import flow. An analysis result describes an uploaded
 * file: a failure, an unsupported type, a success with one field list, or a spreadsheet success
 * with fields per sheet. Per-item import settings feed a per-item outcome that carries either an
 * error message or a row count. Codecs come from circe generic auto-derivation, except the id
 * wrappers and the two sealed traits, which are hand-written. XLSXAnalysisSuccess.toList flattens
 * a spreadsheet result into one AnalysisSuccess per sheet.
 */
package ambience.importdata

import io.circe.{Decoder, Encoder, Json}
import io.circe.generic.auto.*
import io.circe.syntax.*
import com.alvator.coredata.Data.Schema
import com.alvator.coredata.Data.Type

object ImportModel:

  final case class XLSXSheet(name: SheetName, fields: List[Field])

  final case class SheetName(prettyName: String, colPrefix: String)

  final case class Field(name: String, autoDetectedType: Type, allowedTypes: List[Type])

  final case class ItemImportRequest(settings: List[ItemImportSettings])

  final case class ImportId(value: String) extends AnyVal

  object ImportId:
    /**
     * Encodes as an object such as {"value":"abc"} rather than a bare string, and the decoder
     * reads only that shape, so a bare string fails to decode.
     */
    implicit val encoder: Encoder[ImportId] = Encoder.instance[ImportId](a => Json.obj(("value", Json.fromString(a.value))))
    implicit val decoder: Decoder[ImportId] = Decoder.instance[ImportId](a => for field <- a.downField("value").as[String] yield ImportId(field))

  final case class ImportItemId(value: String) extends AnyVal

  object ImportItemId:
    implicit val encoder: Encoder[ImportItemId] = Encoder.instance[ImportItemId](a => Json.obj(("value", Json.fromString(a.value))))
    implicit val decoder: Decoder[ImportItemId] = Decoder.instance[ImportItemId](a => for field <- a.downField("value").as[String] yield ImportItemId(field))

  final case class ImportItemName(value: String) extends AnyVal

  object ImportItemName:
    implicit val encoder: Encoder[ImportItemName] = Encoder.instance[ImportItemName](a => Json.obj(("value", Json.fromString(a.value))))
    implicit val decoder: Decoder[ImportItemName] = Decoder.instance[ImportItemName](a => for field <- a.downField("value").as[String] yield ImportItemName(field))

  final case class ItemImportSettings(
      importId: ImportId,
      itemId: ImportItemId,
      itemName: ImportItemName,
      fileInfo: FileInfo,
      name: String,
      description: String,
      category: String,
      database: String,
      collection: String,
      tempCollection: String,
      action: String,
      stripIdField: Boolean,
      originalSchemaChanged: Boolean,
      schema: Schema,
      dataset: Option[String]
  )

  sealed case class FileInfo(contentType: String, fileName: String, fileSize: Long, isGZip: Boolean, importType: String)

  sealed trait FileAnalysisResult:
    def fileInfo: FileInfo

  object FileAnalysisResult:
    /**
     * Decoders are tried in this order, and the first that succeeds wins, because the JSON carries
     * no type tag. UnsupportedFileType needs only fileInfo, so it is tried last; any object with a
     * valid fileInfo that fails the other three becomes UnsupportedFileType. An object lacking msg
     * fails AnalysisFailure, and one with sheets but no fields falls past AnalysisSuccess to
     * XLSXAnalysisSuccess.
     */
    implicit val decodeA: Decoder[FileAnalysisResult] =
      Decoder[AnalysisFailure]
        .map[FileAnalysisResult](identity)
        .or(Decoder[AnalysisSuccess].map[FileAnalysisResult](identity))
        .or(Decoder[XLSXAnalysisSuccess].map[FileAnalysisResult](identity))
        .or(Decoder[UnsupportedFileType].map[FileAnalysisResult](identity))

    implicit val encodeA: Encoder[FileAnalysisResult] =
      // Each case uses the subtype's derived encoder, which writes only its own fields, so decodeA
      // has to tell the types apart by which fields are present.
      Encoder.instance[FileAnalysisResult]({
        case a @ UnsupportedFileType(_)           => a.asJson
        case a @ AnalysisFailure(_, _)            => a.asJson
        case a @ AnalysisSuccess(_, _, _, _)      => a.asJson
        case a @ XLSXAnalysisSuccess(_, _, _, _)  => a.asJson
      })

  final case class UnsupportedFileType(fileInfo: FileInfo) extends FileAnalysisResult

  final case class AnalysisFailure(fileInfo: FileInfo, msg: String) extends FileAnalysisResult

  final case class AnalysisSuccess(fileInfo: FileInfo, name: Option[String], collection: String, fields: List[Field]) extends FileAnalysisResult

  final case class XLSXAnalysisSuccess(fileInfo: FileInfo, name: Option[String], collection: String, sheets: List[XLSXSheet]) extends FileAnalysisResult

  object XLSXAnalysisSuccess:
    /**
     * For example, sheets named "Orders" and "Items" give two results that share fileInfo and
     * collection, with names Some("Orders") and Some("Items"). colPrefix is dropped, and an empty
     * sheet list gives an empty list.
     */
    def toList(x: XLSXAnalysisSuccess): List[AnalysisSuccess] = x.sheets.map(a => AnalysisSuccess(x.fileInfo, Some(a.name.prettyName), x.collection, a.fields))

  sealed trait Result extends Product with Serializable:
    def settings: ItemImportSettings

  object Result:
    /**
     * ImportFailure is tried first, so an object holding both msg and count decodes as a failure.
     * Only an object without a string msg falls through to ImportSuccess.
     */
    implicit val decodeA: Decoder[Result] = ImportFailure.decoder.map[Result](identity).or(ImportSuccess.decoder.map[Result](identity))

    implicit val encodeA: Encoder[Result] = Encoder.instance[Result]({
      case a @ ImportFailure(_, _) => ImportFailure.encoder(a)
      case a @ ImportSuccess(_, _) => ImportSuccess.encoder(a)
    })

  case class ImportFailure(settings: ItemImportSettings, msg: String) extends Result

  case class ImportSuccess(settings: ItemImportSettings, count: Long) extends Result

  object ImportFailure:
    /**
     * settings is encoded by the auto-derived ItemImportSettings encoder, and its id fields use
     * their own "value" object codecs.
     */
    implicit val encoder: Encoder[ImportFailure] = Encoder.instance[ImportFailure](a =>
      Json.obj(
        (
          "settings",
          a.settings.asJson,
        ),
        (
          "msg",
          Json.fromString(a.msg),
        ),
      ),
    )
    implicit val decoder: Decoder[ImportFailure] = Decoder.instance[ImportFailure](a =>
      for
        settings <- a.downField("settings").as[ItemImportSettings]
        msg <- a.downField("msg").as[String]
      yield ImportFailure(settings, msg),
    )

  object ImportSuccess:
    implicit val encoder: Encoder[ImportSuccess] = Encoder.instance[ImportSuccess](a =>
      Json.obj(
        (
          "settings",
          a.settings.asJson,
        ),
        (
          "count",
          Json.fromLong(a.count),
        ),
      ),
    )
    /**
     * count must be a JSON number that fits in a Long; a fractional or missing count fails
     * decoding.
     */
    implicit val decoder: Decoder[ImportSuccess] = Decoder.instance[ImportSuccess](a =>
      for
        settings <- a.downField("settings").as[ItemImportSettings]
        count <- a.downField("count").as[Long]
      yield ImportSuccess(settings, count),
    )
