package ambience.framework

import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{Action, AuditAppender, AuditId, AuditMessage, Component}
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.codex.CodexFindOptions.{projections, Retain}
import com.alvator.gravity.Gravity.{BadRequestResponse, BadRequestResponseT, FileUploadItem, Handler}
import com.alvator.gravity.GravityResponse
import com.alvator.mongodb.BsonUtils
import io.circe.{parser, Json}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.zip.ZipInputStream

/**
 * Uploading a document file (`<name>.<kind>.json`, or a zip of them) into a module's collection
 * without silently overwriting someone else's work. The uploaded document is compared with the
 * stored ones by id and by name:
 *  - neither taken: it is added;
 *  - the id is taken by a deleted document (no name): that document is replaced;
 *  - the id is taken by another name: it is added under a new id;
 *  - id and name belong to the same document, the name belongs to another document, or id and
 *    name belong to two different documents: it replaces the holder of the name, but only with
 *    Overwrite ticked and only if the user owns that document.
 * Stored documents get the upload's id, its name and the uploading user as owner.
 */
trait SafeUploadHandler extends LoggingHelper2 {
  import SafeUploadHandler._

  def cltnT: Task[CodexCollection]

  /** The upload's id and name, or the result to answer with when the content is not of this kind. */
  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo]

  // routes ----------------------------------------------------------------------------------------

  /** Form items: `name`, `overwrite` ("true" to replace), `file`. */
  def postUpload(user: User): Handler = request =>
    request.formParameter("name") match {
      case Some(name) =>
        val overwrite = request.formParameter("overwrite").getOrElse("false") == "true"
        request.formItems.get("file") match {
          case Some(f: FileUploadItem) =>
            log.infoT(s"upload by ${user.name} parameters: name=$name, overwrite=$overwrite") >>
              handleUpload(user, f.data.bytes, Some(name), overwrite).map(buildResponse)
          case _ => BadRequestResponseT("Can't read file")
        }
      case None => BadRequestResponseT("Missing form item 'name'")
    }

  /** Form items: `overwrite`, `file` (a zip); each entry is uploaded under the name inside it. */
  def postUploadZip(user: User): Handler = request => {
    val overwrite = request.formParameter("overwrite").getOrElse("false") == "true"
    request.formItems.get("file") match {
      case Some(f: FileUploadItem) =>
        log.infoT(s"upload-zip by ${user.name} parameters: overwrite=$overwrite") >>
          handleUploadZip(user, f.data.bytes, overwrite).map(buildZipResponse)
      case _ => BadRequestResponseT("Can't read file")
    }
  }

  def buildResponse(result: Result): GravityResponse =
    if (isError(result.msg)) BadRequestResponse(result.msg.msg)
    else GravityResponse.text(message(result))

  def buildZipResponse(results: List[Result]): GravityResponse =
    GravityResponse.json(Json.fromValues(results.map { result =>
      Json.obj(
        "file"  -> Json.fromString(result.name),
        "msg"   -> Json.fromString(message(result)),
        "error" -> Json.fromBoolean(isError(result.msg)))
    }))

  // uploads ---------------------------------------------------------------------------------------

  def handleUpload(user: User, bytes: Array[Byte], optName: Option[String], overwrite: Boolean): Task[Result] =
    parser.parse(new String(bytes, UTF_8)) match {
      case Right(json) => handleUpload(user, json, optName, overwrite)
      case Left(err) =>
        log.errorT(s"Cannot parse upload as json: $err")
          .map(_ => Result(optName.getOrElse(""), LogMessage.Error("Can't parse JSON")))
    }

  def handleUpload(user: User, json: Json, optName: Option[String], overwrite: Boolean): Task[Result] =
    isValidContent(json) match {
      case Right(info)  => handleRequest(Request(user, json, info._id, optName.filter(_.nonEmpty).getOrElse(info.name), overwrite))
      case Left(result) => result
    }

  def handleUploadZip(user: User, bytes: Array[Byte], overwrite: Boolean): Task[List[Result]] =
    Observable
      .fromIterable(unzip(bytes))
      .mapEval(entry => handleUpload(user, entry, None, overwrite))
      .toListL

  /** The contents of the files in a zip, directories left out. */
  def unzip(bytes: Array[Byte]): List[Array[Byte]] = {
    val zip = new ZipInputStream(new ByteArrayInputStream(bytes))
    try {
      Iterator.continually(zip.getNextEntry).takeWhile(_ != null)
        .filterNot(_.isDirectory)
        .map(_ => zip.readAllBytes())
        .toList
    } finally zip.close()
  }

  def handleRequest(request: Request): Task[Result] = for {
    conflictInfo <- buildConflictInfo(request)
    result       <- conflictResolution(conflictInfo)
    _            <- audit(request, result)
  } yield result

  /** The stored documents holding the upload's id or its name. */
  def buildConflictInfo(request: Request): Task[ConflictInfo] = {
    val filter = CodexFilter.Or(CodexFilter.Eq("_id", request.id), CodexFilter.Eq("name", BsonString(request.name)))
    for {
      cltn <- cltnT
      docs <- cltn.findO(filter, projections(Retain("_id", "name", "owner"))).toListL
    } yield ConflictInfo(request, docs.map { doc =>
      IdNameOwner(
        doc("_id"),
        doc.get[BsonString]("name").map(_.getValue),
        doc.get[BsonString]("owner").map(_.getValue).getOrElse(""))
    })
  }

  def conflictResolution(conflictInfo: ConflictInfo): Task[Result] = {
    val request = conflictInfo.request
    (conflictInfo.optMatchingId, conflictInfo.optMatchingName) match {
      case (None, None)                 => newAddition(request)
      case (Some(idMatch), None)        =>
        if (idMatch.name.isEmpty) replaceDeleted(request) else idExistsWithDifferentName(request)
      case (Some(a), Some(b)) if a == b => replace(b, request)
      case (Some(_), Some(b))           => idAndNameExistIndependently(b, request)
      case (None, Some(b))              => nameExistsWithDifferentId(b, request)
    }
  }

  def newAddition(request: Request): Task[Result] = for {
    _  <- log.infoT("action = newAddition")
    id <- insert(request.newDocument)
  } yield Result(request.name, LogMessage.Info("Upload added successfully"), id)

  def replace(nameMatch: IdNameOwner, request: Request): Task[Result] =
    checkConstraints(nameMatch, request)(for {
      _    <- log.infoT("action = replace")
      cltn <- cltnT
      _    <- cltn.replaceOneT(CodexFilter.Eq("_id", request.id), interceptStore(request.newDocument))
    } yield Result(request.name, LogMessage.Info("Upload replaced successfully"), Some(request.id)))

  def replaceDeleted(request: Request): Task[Result] = for {
    _    <- log.infoT("action = replaceDeleted")
    cltn <- cltnT
    _    <- cltn.replaceOneT(CodexFilter.Eq("_id", request.id), interceptStore(request.newDocument))
  } yield Result(request.name, LogMessage.Info("Upload added successfully"), Some(request.id))

  def idAndNameExistIndependently(nameMatch: IdNameOwner, request: Request): Task[Result] =
    checkConstraints(nameMatch, request) {
      val newId = generateNewId()
      for {
        _  <- log.infoT(s"action = idAndNameExistIndependently changing to id $newId")
        _  <- deleteName(request.name)
        id <- insert(request.newDocument.updated("_id" -> newId))
      } yield Result(request.name, LogMessage.Info("Upload replaced with new id"), id)
    }

  def idExistsWithDifferentName(request: Request): Task[Result] = {
    val newId = generateNewId()
    for {
      _  <- log.infoT(s"action = idExistsWithDifferentName changing to id $newId")
      id <- insert(request.newDocument.updated("_id" -> newId))
    } yield Result(request.name, LogMessage.Info("Upload added with new id"), id)
  }

  def nameExistsWithDifferentId(nameMatch: IdNameOwner, request: Request): Task[Result] =
    checkConstraints(nameMatch, request)(for {
      _  <- log.infoT("action = nameExistsWithDifferentId")
      _  <- deleteName(request.name)
      id <- insert(request.newDocument)
    } yield Result(request.name, LogMessage.Info("Upload replaced successfully"), id))

  /** Replacing a stored document needs Overwrite ticked and the user to own it. */
  def checkConstraints(nameMatch: IdNameOwner, request: Request)(action: Task[Result] | (() => Task[Result])): Task[Result] =
    if (!request.overwrite)
      Task.now(Result(request.name, LogMessage.Error("Name already used (tick Overwrite to replace)")))
    else if (!isOwner(nameMatch, request.user.id))
      Task.now(Result(request.name, LogMessage.Error("Name already used by another user")))
    else action match {
      case task: Task[Result] @unchecked => task
      case fn: (() => Task[Result]) @unchecked => fn()
    }

  def isOwner(nameMatch: IdNameOwner, userId: String): Boolean = nameMatch.owner == userId

  def generateNewId(): BsonValue = BsonString(UUID.randomUUID.toString)

  /** Stores the document as `interceptStore` gives it; the inserted id. */
  def insert(doc: Document): Task[Option[BsonValue]] =
    cltnT.flatMap(_.insertOneT(interceptStore(doc))).map(_.insertedId)

  def deleteName(name: String): Task[Unit] =
    cltnT.flatMap(_.deleteOneT(CodexFilter.Eq("name", BsonString(name)))).map(_ => ())

  /** The document as it is stored; a handler drops fields it does not keep. */
  def interceptStore(doc: Document): Document = doc

  def decodingFailed(fileType: String, err: io.circe.Error): Task[Result] =
    log.errorT(s"Cannot decode json as $fileType: $err")
      .map(_ => Result("", LogMessage.Error(s"Decoding $fileType failed")))

  def decodingFailed(fileType: String): io.circe.Error => Task[Result] = err => decodingFailed(fileType, err)

  /** Handlers write an audit entry under their component; this one only logs. */
  def audit(request: Request, result: Result): Task[Unit] =
    log.infoT(s"upload ${request.name} by ${request.user.name}: ${message(result)}")
}

object SafeUploadHandler {
  final case class ExtractedInfo(_id: BsonValue, name: String)

  final case class Request(user: User, incomingJson: Json, id: BsonValue, name: String, overwrite: Boolean) {
    /** The document to store: the upload with its id, name and the uploading user as owner. */
    lazy val newDocument: Document =
      Document(incomingJson.noSpaces).updated("_id" -> id, "name" -> BsonString(name), "owner" -> BsonString(user.id))
  }

  final case class Result(name: String, msg: LogMessage, id: Option[BsonValue] = None)

  /** A stored document in the way of an upload. */
  final case class IdNameOwner(id: BsonValue, name: Option[String], owner: String)

  final case class ConflictInfo(request: Request, conflicts: List[IdNameOwner]) {
    def optMatchingId: Option[IdNameOwner]   = conflicts.find(_.id == request.id)
    def optMatchingName: Option[IdNameOwner] = conflicts.find(_.name.contains(request.name))
  }

  def isError(msg: LogMessage): Boolean = msg match {
    case LogMessage.None | _: LogMessage.Info | _: LogMessage.Debug => false
    case LogMessage.LogMessageList(logs)                           => logs.exists(isError)
    case _                                                         => true
  }

  def message(result: Result): String =
    if (result.msg == LogMessage.None) "Upload completed" else result.msg.msg

  def audit(component: Component, request: Request, result: Result): Task[Unit] = Task {
    val obj    = AuditId(result.id.getOrElse(request.id) match {
                   case s: BsonString => s.getValue
                   case other         => BsonUtils.asString(other)
                 })
    val action = Action(!isError(result.msg), obj, "upload", Some(message(result)), Map("name" -> request.name))
    Elixir.getOpt[AuditAppender].foreach(_.append(AuditMessage(request.user.name, component, action)))
  }

  def audit(component: Component): (Request, Result) => Task[Unit] =
    (request, result) => audit(component, request, result)
}
