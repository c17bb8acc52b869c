/*
 * Takes uploaded API specifications, either one form file or a zip archive, and turns each into a
 * JSON envelope that holds the spec as a string before passing it to the inherited
 * SafeUploadHandler pipeline. postUpload and postUploadZip read the form fields,
 * prepareUploadedData turns JSON or YAML bytes into envelope bytes, and handleUpload sets a fresh
 * _id and a name before delegating to the superclass. isValidContent requires the envelope to
 * decode as Incoming, its api string to decode as OAS3, and the name to be non-empty. A zip upload
 * gives one Result for each entry that was accepted.
 */
package ambience.apieditor.management

import ambience.apieditor.oas.OAS3
import ambience.framework.SafeUploadHandler.*
import ambience.framework.SafeUploadHandler
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI
import com.alvator.arch.{LogMessage, enrichInputStream}
import com.alvator.codex.CodexCollection
import com.alvator.gravity.Gravity.{BadRequestResponse, BadRequestResponseT, FileUploadItem, Handler}
import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredDecoder}
import io.circe.parser.{decode, parse}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonString}

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.zip.ZipInputStream

object UploadHandler extends SafeUploadHandler:

  val cltnT: Task[CodexCollection] = Collections.apiT

  lazy val component: AuditAPI.Component = AuditAPI.Component("api", "main")

  final case class ZipEntry(name: String, bytes: Array[Byte])

  final case class Incoming(_id: String, name: String, api: String)

  object Incoming:
    implicit val decoder: Decoder[Incoming] = ConfiguredDecoder.derived[Incoming](using Configuration.default)

  override def postUpload(user: User): Handler = request ⇒
    request
      .formParameter("name")
      .map { name ⇒
        // Only the exact string "true" enables overwrite, so "True", "1" or a missing field all
        // give false.
        val overwrite = request.formParameter("overwrite").getOrElse("false") == "true"
        for
          _   ← log.infoT(s"upload by ${user.name} parameters: name=$name, overwrite=$overwrite")
          rsp ← request.formItems.get("file") match
                  case Some(f: FileUploadItem) ⇒
                    // Left comes only from a JSON or YAML parse failure, and the parser's message
                    // is logged while the client gets a fixed text.
                    prepareUploadedData(user, name, f.filename, f.data.bytes) match
                      case Right(data) ⇒ handleUpload(user, data, Some(name), overwrite).map(buildResponse)
                      case Left(msg) ⇒ log.warnT(s"Can't parse YAML: $msg").as(BadRequestResponse("Can't parse YAML"))
                  // A missing "file" item and a "file" item that is not a FileUploadItem get the
                  // same bad request.
                  case _ ⇒ BadRequestResponseT("Can't read file")
        yield rsp
      }
      .getOrElse(BadRequestResponseT("Missing form item 'name'"))

  override def postUploadZip(user: User): Handler = request ⇒
    val overwrite = request.formParameter("overwrite").getOrElse("false") == "true"
    for
      _   ← log.infoT(s"upload-zip by ${user.name} parameters: overwrite=$overwrite")
      rsp ← request.formItems.get("file") match
              // Unlike postUpload, no "name" parameter is needed here, because each entry is named
              // from its file name.
              case Some(f: FileUploadItem) ⇒ handleUploadZip(user, f.data.bytes, overwrite).map(buildZipResponse)
              case _                       ⇒ BadRequestResponseT("Can't read file")
    yield rsp

  override def handleUpload(user: User, json: Json, optName: Option[String], overwrite: Boolean): Task[Result] =
    // In deepMerge the argument's fields take precedence, so the generated _id and name only fill
    // gaps: an upload carrying "_id":"x" keeps "x".
    val json2 =
      Json
        .obj("_id" → Json.fromString(UUID.randomUUID.toString), "name" → Json.fromString(optName.getOrElse("unknown")))
        .deepMerge(json)
    super.handleUpload(user, json2, optName, overwrite)

  override def handleUploadZip(user: User, bytes: Array[Byte], overwrite: Boolean): Task[List[Result]] =
    // Monix flatMap concatenates, so entries are uploaded one after another and the results come
    // out in archive order.
    Observable
      .fromIterable(unzipWithFilenames(user, bytes))
      .flatMap(entry ⇒ Observable.fromTask(handleUpload(user, entry.bytes, Some(entry.name), overwrite)))
      .toListL

  /**
   * Each Left holds a Task that logs and yields an error Result with an empty id. The for stops at
   * the first failure, so a decoding error is reported before a blank name. Note that in.api is a
   * string that is parsed a second time as OAS3.
   */
  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
    for
      in  ← json.as[Incoming].left.map(decodingFailed2("api"))
      _   ← decode[OAS3](in.api).left.map(decodingFailed2("api-oas3"))
      _   ← if in.name.isEmpty then Left(blankName()) else Right(())
      inf ← Right(ExtractedInfo(BsonString(in._id), in.name))
    yield inf

  // Stored APIs start unpublished; a missing modification time is filled in
  override def interceptStore(doc: Document): Document =
    // This overrides any "published" value already in the incoming document.
    val doc2 = doc.updated("published" → BsonBoolean(false))
    doc2.get[BsonDateTime]("lastModified") match
      case Some(_) ⇒ doc2
      case None    ⇒ doc2.updated("lastModified" → BsonDateTime(System.currentTimeMillis))

  def blankName(): Task[Result] =
    log.errorT("Filename is blank").map(_ ⇒ Result("", LogMessage.Error("Filename is blank")))

  def decodingFailed2(fileType: String)(err: io.circe.Error): Task[Result] =
    log.errorT(s"Cannot decode json as $fileType: $err").map(_ ⇒ Result("", LogMessage.Error(s"Decoding $fileType failed")))

  override def audit(request: Request, result: Result): Task[Unit] = SafeUploadHandler.audit(component, request, result)

  // JSON that already has an "api" field is passed through; raw JSON or YAML specs are wrapped
  def prepareUploadedData(user: User, name: String, filename: String, bytes: Array[Byte]): Either[String, Array[Byte]] =
    val inString = new String(bytes, StandardCharsets.UTF_8)
    // Only a ".json" suffix selects the JSON parser, and every other file name, including
    // ".api.yaml", goes to the YAML parser.
    if (filename.endsWith(".json"))
      parse(inString) match
        case Right(json) ⇒
          json.hcursor.downField("api").focus match
            case Some(_) ⇒ Right(bytes)
            // For example, a bare spec object becomes an envelope whose "api" field is that spec
            // in compact form.
            case None    ⇒ Right(wrapRaw(user, name, json).spaces2.getBytes(StandardCharsets.UTF_8))
        case Left(err) ⇒ Left(err.message)
    else
      io.circe.yaml.parser.parse(inString) match
        case Right(json) ⇒ Right(wrapRaw(user, name, json).spaces2.getBytes(StandardCharsets.UTF_8))
        case Left(err)   ⇒ Left(err.message)

  /**
   * The owner is the uploader's id and the access roles start empty.
   */
  def wrapRaw(user: User, name: String, raw: Json): Json =
    Json.obj(
      "_id"    → Json.fromString(UUID.randomUUID.toString),
      "owner"  → Json.fromString(user.id),
      "name"   → Json.fromString(name),
      "access" → Json.obj("roles" → Json.fromValues(Nil)),
      "api"    → Json.fromString(raw.noSpaces)
    )

  def unzipWithFilenames(user: User, bytes: Array[Byte]): List[ZipEntry] =
    buildZipEntryList(user, ZipInputStream(ByteArrayInputStream(bytes)))

  // Stops at the first entry that cannot be parsed
  def buildZipEntryList(user: User, zip: ZipInputStream): List[ZipEntry] =
    // getNextEntry returns null once the archive is exhausted, and Option turns that into the
    // terminating None.
    Option(zip.getNextEntry) match
      case None ⇒ List()
      case Some(entry) ⇒
        if entry.isDirectory then buildZipEntryList(user, zip)
        else
          // The stripped name is stored, but the full entry name is still passed so that the
          // parser is chosen by its suffix.
          val name = removeExtension(entry.getName)
          prepareUploadedData(user, name, entry.getName, zip.contents) match
            case Right(bytes) ⇒ ZipEntry(name, bytes) :: buildZipEntryList(user, zip)
            // Entries accepted earlier are kept, while every later entry is dropped without any
            // log, even if it is valid.
            case Left(_)      ⇒ List()

  def removeExtension(filename: String): String =
    // Only these two suffixes are removed, so "pet.api.yaml" becomes "pet" but "pet.json" stays
    // unchanged.
    if (filename.endsWith(".api.json")) filename.stripSuffix(".api.json")
    else if (filename.endsWith(".api.yaml")) filename.stripSuffix(".api.yaml")
    else filename
