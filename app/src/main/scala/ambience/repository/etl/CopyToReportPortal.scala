/*
 * An ETL step that, for each record, reads the repository file named by one of its fields and
 * stores the bytes in a configured binary-store location. It then inserts a ReportPortal document
 * that points at that stored content. build turns the step JSON into Info and returns a flow that
 * runs the per-record pipeline through mapEval, so records are handled one at a time and in order.
 * Each record's steps run in a fixed order and stop at the first Left. buildPanel and savePanel
 * only read and write the two field names.
 */
package ambience
package repository.etl

import api.{BinaryStore, ReportPortal, Repository}
import arch.*
import bson.BsonETL
import etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import etl.serverui.{PanelBuilder, PanelItem}
import module.UserDB
import panel.Panel

import com.alvator.arch.{DataBytes, Elixir, LogMessage, LoggingHelper2, MimeInfo, MimeType, Path}

import com.alvator.codex.*
import com.typesafe.config.Config
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonInt64, BsonString}

object CopyToReportPortal extends PanelBuilder, LoggingHelper2:
  import BinaryStore.{Location, LocationId}
  import Builder.Context
  import PanelBuilder.{Context as PanelContext}
  import Repository.FileData
  import UserDB.User
  
  /**
   * Both fields hold names of record fields. When ownerField is empty, the user running the step
   * becomes the owner.
   */
  final case class Info(
    pathField: String = "",
    ownerField: String = "",
  )
  
  final case class Owner(id: String, name: String)
  
  final case class Content(
    length: Long,
    lastModified: Long,
    mimeType: MimeType,
    contentId: BinaryStore.ContentId,
  )
  
  val InfoJson: Json = Info().asJson
  
  val stepType = ETLStepType("repository.CopyToReportPortal")
  
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // The step JSON is merged over the defaults, so a missing key decodes as "" instead of failing
    // decoding.
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].fold(
      err => Left(error(step, err)),
      info => Right(from => run(cxt)(info)(from))
    )
  
  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    val json = step.json
    // Step JSON that cannot be decoded falls back to defaults, so the panel still opens.
    val info = json.as[Info].toOption.getOrElse(Info())
    val pathField = PanelItem.text("pathField", "Path Field", info.pathField)
    val ownerField = PanelItem.text("ownerField", "Owner Field", info.ownerField)
    Task(Panel(List(pathField, ownerField)))
  
  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    for
      info <- results.as[Info].left.map(_.message)
    yield step.copy(json = info.asJson)
  }
  
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc => run(cxt, info)(doc) }
  
  /**
   * Each EitherTELM step short-circuits. If the file cannot be read, for example, nothing is
   * written to the binary store or to the collection. On success the record passes through
   * unchanged.
   */
  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    for
      bs <- EitherTELM(getBinaryStoreLocation(locationId))
      path <- EitherTELM(getPath(doc, info))
      owner <- EitherTELM(getOwner(cxt.user, doc, info))
      file <- EitherTELM(getFile(cxt.user, path))
      content <- EitherTELM(writeToBinaryStore(cxt.user, bs, path, owner, file))
      _ <- EitherTELM(copyToReportPortal(cxt.user, path, owner, content))
    yield ()
  }.value
   .flatMap {
    case Right(_) => Task.now(doc)
    case Left(err) =>
      // The error text is added to the record under "error" before the record and the error go to
      // cxt.logRecord.
      cxt.logRecord(doc.updated("error" -> BsonString(err.msg)), err)
   }
  
  def getBinaryStoreLocation(locId: LocationId): TELM[Location] =
    binaryStoreAPI.location(locId).map(_.toRight(LogMessage.Error(s"Location $locId not found")))
  
  def getPath(doc: ETLRecord, info: Info): TELM[Path] =
    Task(
      BsonETL.getString(doc, info.pathField)
        .map { bs => Path(bs.getValue) }
        .toRight(LogMessage.Error(s"Path string ${info.pathField} not found"))
    )
  
  def getFile(user: User, path: Path): TELM[FileData] =
    // Every failure of the read, whatever its cause, is reported as "File not found".
    repository.readFileDataT(user, path)
      .map { value => Right(value) }
      .onErrorHandle { _ => Left(LogMessage.Error(s"File not found: $path")) }
  
  /**
   * A record without the owner field, or with an empty value in it, falls back to the running
   * user, just like an empty ownerField.
   */
  def getOwner(user: User, doc: ETLRecord, info: Info): TELM[Owner] =
    if info.ownerField.isEmpty
    then Task.now(Right(Owner(user.id, user.name)))
    else BsonETL.getString(doc, info.ownerField).map(_.getValue) match
      case Some(value) if value.nonEmpty => getUserByName(user, value)
      case _ => Task.now(Right(Owner(user.id, user.name)))
  
  def getUserByName(user: User, name: String): TELM[Owner] =
    // Naming yourself needs no privilege. Any other name needs the "mod-report-portal-admin"
    // privilege and a user that exists in userDB.
    if name == user.name
    then Task.now(Right(Owner(user.id, user.name)))
    else if user.privileges contains "mod-report-portal-admin"
    then userDB.getUserByName(name)
      .map(_ map { u => Owner(u.id, u.name) } toRight LogMessage.Error(s"User $name not found"))
    else Task.now(
      Left(
        LogMessage.Error(s"Copying for other users ($name) is only available to mod-report-portal-admin"))
    )
  
  def writeToBinaryStore(user: User, loc: Location, path: Path, owner: Owner, data: FileData): TELM[Content] =
    // The MIME type is derived from the path alone, not from the file bytes.
    val mimeType = MimeInfo.mimeType(path)
    val metadata = buildMetadata(user, path, data.bytes, mimeType)
    val content = BinaryStore.Content(DataBytes(data.bytes), metadata)
    for contentId <- loc.add(content)
    yield Right(Content(data.bytes.length, data.lastModified, mimeType, contentId))
  
  def buildMetadata(user: User, path: Path, bytes: Array[Byte], mimeType: MimeType): Json =
    // "when" uses the extended-JSON $date/$numberLong form, with the current epoch milliseconds
    // written as a string.
    Json.obj(
      "when" -> Json.obj("$date" -> Json.obj("$numberLong" -> System.currentTimeMillis.toString.asJson)),
      "who" -> user.name.asJson,
      "filename" -> path.toString.asJson,
      "length" -> bytes.length.asJson,
      "mimeType" -> mimeType.value.asJson,
      "module" -> "report-portal".asJson,
      "feature" -> "copy-to-report-portal".asJson,
    )
  
  def copyToReportPortal(user: User, path: Path, owner: Owner, content: Content): TELMU =
    // A random _id means that running the step twice on the same file inserts two documents. "ts"
    // is the file's lastModified time, not the copy time. "access" starts empty.
    val doc = ETLRecord(
      "_id" -> BsonString(java.util.UUID.randomUUID.toString),
      "owner" -> BsonString(owner.id),
      "access" -> BsonArray.fromIterable(Seq.empty),
      "ts" -> BsonDateTime(content.lastModified),
      // stored relative to the owner's home folder
      "filename" ->
        BsonString(path.toString.stripPrefix(s"/User/${owner.name}/")),
      "length" -> BsonInt64(content.length),
      "mimeType" -> BsonString(content.mimeType.value),
      "store" -> BsonString(locationId.value),
      "contentId" -> BsonString(content.contentId.value)
    )
    
    for
      coll <- reportPortalCltn
      res <-
        coll.insertOneT(doc)
          .map(_ => Right(()))
          .onErrorHandle { ex => Left(LogMessage.ErrorEx(s"Can't copy to ReportPortal: $ex", ex)) }
    yield res
  
  lazy val userDB: UserDB = Elixir.get
  lazy val repository: Repository = Elixir.get
  lazy val reportPortal: ReportPortal = Elixir.get
  /**
   * memoize resolves the collection once and shares it across every record.
   */
  lazy val reportPortalCltn: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("ReportPortal").memoize
  lazy val binaryStoreAPI: BinaryStore = Elixir.get
  /**
   * The location is read from config on first use. If the key is missing, getString throws at that
   * point.
   */
  lazy val locationId: BinaryStore.LocationId =
    BinaryStore.LocationId(Elixir.get[Config].getString("ambience.modules.report-portal.binary-store"))
