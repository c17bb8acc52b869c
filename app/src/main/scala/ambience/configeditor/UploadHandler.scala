/*
 * Handles config uploads. The upload JSON must decode as a ConfigUploadStructure whose content
 * parses with ConfigFactory. Each request then goes through buildConflictInfo and
 * conflictResolution, which choose a handler by whether the upload's id and name already exist.
 * New entries are stored as a fresh document carrying the next version number for that name, then
 * audited. The uploaded "enabled" flag is then copied to the other stored documents with that
 * name. All reads and writes go through the collection task cltnT.
 */
package ambience.configeditor

import ambience.configeditor.ConfigEditorModule.ConfigUploadStructure
import ambience.framework.SafeUploadHandler.{ConflictInfo, ExtractedInfo, Request, Result}
import ambience.framework.SafeUploadHandler
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component}
import com.alvator.api.AuditAPI.Success.bulk
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.{CodexCollection, CodexFindOptions, CodexFilter => Filter, CodexUpdate => Update}
import com.typesafe.config.ConfigFactory
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonInt32, BsonObjectId, BsonString, BsonValue, Document}

import scala.util.{Failure, Success, Try}

object UploadHandler extends SafeUploadHandler {
  val cltnT: Task[CodexCollection] = Collections.configT

  lazy val component: Component = Component("config-editor", "main")

  /**
   * Left carries the failure Result task. The parse step only checks that the content is valid
   * config and its ExtractedInfo is dropped. The yielded info pairs a newly generated ObjectId
   * with the uploaded name.
   */
  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
    for {
      in  <- json.as[ConfigUploadStructure].left.map(err => decodingFailed("config")(err))
      _   <- Try(ConfigFactory.parseString(in.content)) match {
               case Success(value) => Right(ExtractedInfo(BsonString(""), ""))
               case Failure(ex) => Left(decodingFailed2("config")(ex.getMessage))
             }
    } yield ExtractedInfo(new BsonObjectId(), in.name)

  /**
   * Works like decodingFailed but takes a plain message string, so it can report exceptions from
   * config parsing. The Result has an empty name and a generic error message, and the detail goes
   * only to the log.
   */
  def decodingFailed2(fileType: String)(err: String): Task[Result] =
    log.errorT(s"Cannot decode json as $fileType: $err").map(_ => Result(
      "",
      LogMessage.Error(s"Decoding $fileType failed")
    ))

  override def handleRequest(request: Request): Task[Result] = for {
    conflictInfo <- buildConflictInfo(request)
    result       <- conflictResolution(conflictInfo)
  } yield result

  /**
   * An id owner with an empty name goes to replaceDeleted. The same owner on id and name means a
   * plain replace. Different owners on id and name go to idAndNameExistIndependently.
   */
  override def conflictResolution(conflictInfo: ConflictInfo): Task[Result] = (conflictInfo.optMatchingId, conflictInfo.optMatchingName) match {
    case (None,    None)                          => newAddition(conflictInfo.request)
    case (Some(owner), None)                      =>
      if (owner.name.isEmpty) replaceDeleted(conflictInfo.request) else idExistsWithDifferentName(conflictInfo.request)
    case (Some(a),     Some(b)) if  a == b        => replace(b, conflictInfo.request)
    case (Some(_), Some(b))       /* a != b */    => idAndNameExistIndependently(b, conflictInfo.request)
    case (None,                  Some(b))         => nameExistsWithDifferentId(b, conflictInfo.request)
  }

  override def newAddition(request: Request): Task[Result] =
    for {
      _        <- log.infoT("action = newAddition")
      // Insert runs before audit and setEnabled so that both can use the stored id.
      latest   <- getLatest(request.name)
      newDoc   <- Task.now(prepareNewDocument(request, latest))
      id       <- insert(newDoc)
      result   <- Task.now(Result(request.name, LogMessage.Info("Upload added successfully"), id))
      _        <- audit(request, result)
      _        <- setEnabled(request, id)
    } yield result

  override def nameExistsWithDifferentId(nameMatch: SafeUploadHandler.IdNameOwner,
                                         request: Request): Task[Result] =
    // The body runs only if checkConstraints lets it. It then does the same steps as newAddition
    // and reports a replacement.
    checkConstraints(nameMatch, request) { () =>
      for {
        _       <- log.infoT("action = nameExistsWithDifferentId")
        latest  <- getLatest(request.name)
        newDoc  <- Task.now(prepareNewDocument(request, latest))
        id      <- insert(newDoc)
        result  <- Task.now(Result(request.name, LogMessage.Info("Upload replaced successfully"), id))
        _       <- audit(request, result)
        _       <- setEnabled(request, id)
      } yield result
    }

  def getLatest(key: String): Task[Document] = {
    val filter  = Filter.Eq("name", BsonString(key))
    val options = CodexFindOptions.sorts(CodexFindOptions.Descending("version"))
    // The descending sort on version makes the first match the highest version. With no match an
    // empty Document is returned, so version numbering restarts.
    cltnT.flatMap(_.findO(filter, options).firstOptionL).map(opt => opt.getOrElse(Document.empty))
  }

  def prepareNewDocument(request: Request, latest: Document): Document = {
    // For example, a latest version of 3 gives 4, and an empty latest document gives 0 + 1 = 1.
    val nextVersion = latest.get[BsonInt32]("version").getOrElse(BsonInt32(0)).getValue + 1

    // These keys overwrite any values of the same name sent in the upload.
    request.newDocument.updated(
      "_id"         -> new BsonObjectId(),
      "version"     -> BsonInt32(nextVersion),
      "createdBy"   -> BsonString(request.user.name),
      "createdAt"   -> BsonDateTime(System.currentTimeMillis))
  }

  // Applies the uploaded document's "enabled" flag to the other stored entries with the same name
  def setEnabled(request: Request, id: Option[BsonValue]): Task[Unit] =
    for {
      // If no id was stored, a fresh ObjectId matches nothing, so every document with this name is
      // selected.
      ids         <- getIds(BsonString(request.name), id.getOrElse(new BsonObjectId()))
      // An upload without an "enabled" field counts as enabled.
      newEnabled  <- Task.now(request.newDocument.get[BsonBoolean]("enabled").getOrElse(BsonBoolean(true)))
      _           <- doSetEnabled(request, ids, newEnabled.getValue)
    } yield ()

  def getIds(key: BsonString, id: BsonValue): Task[List[String]] = {
    val filter = Filter.And(Filter.Eq("name", key), Filter.Ne("_id", id))
    // Ids are returned as hex strings, the form that buildIdFilter parses back.
    cltnT.flatMap(_.findO(filter).toListL).map(_.map(_.get[BsonObjectId]("_id").getOrElse(BsonObjectId("")).getValue.toHexString))
  }

  // Ids that are not valid ObjectIds are skipped
  def buildIdFilter(ids: Set[String]): Filter =
    Filter.In("_id", ids.flatMap(s => Try(BsonObjectId(s)).toOption).toSet)

  /**
   * An empty id list skips both the update and the audit entry.
   */
  def doSetEnabled(request: Request, ids: List[String], newEnabled: Boolean): Task[Unit] = if (ids.nonEmpty) {
    val filter  = Filter.And(buildIdFilter(ids.toSet))
    val update  = Update.Set("enabled", BsonBoolean(newEnabled))
    val action  = bulk(ids, "setEnabled", Some(s"$newEnabled"))
    val msg     = AuditMessage(request.user.name, component, action)

    for {
      result <- cltnT.flatMap(_.updateManyT(filter, update))
      // The audit entry is appended only after updateManyT has completed.
      _      = Elixir.get[AuditAppender].append(msg)
      _      <- Task.now(())
    } yield ()
  } else {
    Task.unit
  }

  /**
   * Every stored document has its owner field removed.
   */
  override def interceptStore(doc: Document): Document = doc - "owner"

  // Stored sections carry no owner (see interceptStore); as in ConfigBulkRoute, every config editor may replace them.
  override def isOwner(nameMatch: SafeUploadHandler.IdNameOwner, userId: String): Boolean = true

  /**
   * Delegates to the shared audit, tagged with this handler's component.
   */
  override def audit(request: Request, result: Result): Task[Unit] = SafeUploadHandler.audit(this.component)(request, result)
}
