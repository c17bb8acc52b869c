/*
 * HTTP handlers that upload and delete form images and attachments for one workflow instance. The
 * add routes check the request, store the bytes in a binary-store location, and then record
 * metadata in the instance document under elxPublic.<field>. Request checks cover the target
 * field, blocked and allowed extensions, and the size limit. Images are set as a single value, and
 * attachments are pushed onto an array. The delete routes confirm the instance document references
 * the given store and uuid, remove the bytes, and then unset or pull the metadata. Each add or
 * delete step runs inside an OptionT chain, so the first None stops the rest; the result is then
 * mapped to a JSON, 400 or OK response.
 */
package ambience.form.designer

import ambience.api.BinaryStore
import ambience.api.BinaryStore.{Content, ContentId, Location, LocationId}
import ambience.bson.BsonETL
import ambience.form.FileSizeHelper.FileSize
import ambience.form.designer.AttachmentsHandler._
import ambience.form.{Attachment, FileSizeHelper, Lenses, MongoHelper}
import ambience.gravity.GravityHelper
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.workflow.designer.db.WorkflowDB
import ambience.workflow.engine.db.WorkflowInstanceDB
import cats.data.OptionT
import cats.implicits._
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Success}
import com.alvator.arch.{Elixir, FullDataBytes, LoggingHelper2, MimeInfo, Path, SyncDataBytes}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravitySystem}
import com.alvator.gravity.GravityRoute.path
import com.alvator.mongodb.FindOptions
import com.typesafe.config.Config
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters.{eq => ===}
import org.mongodb.scala.model.{Filters, Projections, Updates}
import workflow.model.{Workflow, WorkflowId, WorkflowInstanceId}

object AttachmentsHandler {
  /**
   * Workflow and instance ids as raw strings taken from path segments; they are wrapped in
   * WorkflowId and WorkflowInstanceId only when loading.
   */
  final case class Spec(workflowId: String, workflowInstanceId: String)

  /**
   * Name and byte count recorded with a stored file; the length is an Int, so larger sizes from
   * SyncDataBytes are truncated by toInt.
   */
  final case class FileInfo(filename: String, length:    Int)
  final case class FileBytes(filename: String, src: SyncDataBytes)

  /**
   * One batch upload for a single field. When filename is set, addAll uses it in place of every
   * file's own name, and the extension checks cover it as well.
   */
  final case class UploadAttachments(user:        UserDB.User, spec: Spec, store: String, field: String,
                                     filename:    Option[String], files: List[FileBytes])

  /**
   * Blocked suffixes read once from config, lowercased and trimmed. Matching is by endsWith
   * against a lowercased name, so an entry " .EXE " becomes ".exe" and refuses "Report.EXE".
   */
  lazy val DisallowedExtensions: Set[String] = {
    import scala.jdk.CollectionConverters._
    config.getStringList("ambience.form.attachments.disallowed-extensions")
      .asScala.map(_.toLowerCase.trim).toSet
  }

  /**
   * Lazy, so the config lookup in DisallowedExtensions works even though it is declared above this
   * field.
   */
  lazy val config: Config = Elixir.get[Config]
}

class AttachmentsHandler(runtimeHandler: RuntimeHandler) extends LoggingHelper2 {
  /**
   * Global scheduler for running the Monix Tasks built below.
   */
  implicit val scheduler: Scheduler = Scheduler.global

  lazy val workflowDB: WorkflowDB         = Elixir.get[WorkflowDB]
  lazy val instanceDB: WorkflowInstanceDB = Elixir.get[WorkflowInstanceDB]

  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]

  val auditComponent: Component = Component("form", "attachments-handler")

  /**
   * Both routes take five segments after the verb. The add handler reads them as workflowId,
   * instanceId, formId, store and field, while the delete handler reads them as workflowId,
   * instanceId, store, uuid and field.
   */
  def imageRoute(user: UserDB.User): Handler = GravitySystem.fromRoutes(List(
    path(POST, "add/*/*/*/*/*", postAddImage(user)),
    path(POST, "delete/*/*/*/*/*", postDeleteImage(user))
  ))

  def attachmentsRoute(user: UserDB.User): Handler = GravitySystem.fromRoutes(List(
    path(POST, "add/*/*/*/*/*", postAddAttachments(user)),
    path(POST, "delete/*/*/*/*/*", postDeleteAttachments(user))
  ))

  /**
   * Single-image upload: requires the 'name' form parameter and a 'file' upload item, and answers
   * 400 for each missing piece.
   */
  def postAddImage(user: User): Handler =
    GravityHelper.seg2 { (workflowId, workflowInstanceId) => GravityHelper.seg1 { formId =>
    GravityHelper.seg2 /*last2*/ { (store, field) => { (request: GravityRequest) =>
      val spec = Spec(workflowId.value, workflowInstanceId.value)
      request.formParameter("name").map { filename =>
        // The blocked-extension check runs before the form document is loaded, so refused names
        // cost no database access.
        if (disallowedFilename(filename.toLowerCase.trim)) {
          log.warn(s"Refused image from ${user.name} due to: $filename")
          BadRequestResponseT("Unsupported file type")
        }
        else
          request.formItems.get("file") match {
            case Some(up: FileUploadItem) =>
              // Both lookups load the form document separately; the response checks an unknown
              // field first and the size limit second.
              for {
                knownField             <- fieldExists(user, formId.value, field.value)
                maxFileLimit           <- getMaxFileLimit(user, formId.value, field.value)
                // Converts the "<value><unit>" text from getMaxFileLimit into an optional byte
                // limit; getExceededSizeLimit skips the check when this is None.
                maxFileSizeOptLong     <- Task(FileSizeHelper(maxFileLimit))
                exceededLimitList      <- getExceededSizeLimit(maxFileSizeOptLong, List(FileBytes(filename, up.data)))
                r                      <- if (!knownField) BadRequestResponseT("Unknown form field")
                                          else if (exceededLimitList.nonEmpty) BadRequestResponseT("Image upload maximum file size limit exceeded")
                                          else doAddImage (user, spec, store.value, field.value, filename, up.data.bytes) .map (toResponse)
              } yield r
            case _ =>
              BadRequestResponseT("Missing image file")
          }
      }.getOrElse(BadRequestResponseT("Missing parameter 'name'"))
    }}}}

  /**
   * Names that end in a blocked suffix. The override filename is checked too, because addAll
   * stores files under it.
   */
  def getDisallowedFiles(request: UploadAttachments): List[String] = {
    val all = request.files.map(_.filename) ++ request.filename.toList
    all.filter(s => disallowedFilename(s.toLowerCase.trim))
  }

  def disallowedFilename(s: String): Boolean = DisallowedExtensions.exists(s.endsWith)

  /**
   * Names that end in none of the allowed suffixes. An empty set would reject every name, which is
   * why postAddAttachments only calls this when the set is non-empty.
   */
  def getNotAllowedFiles(allowedExtensions: Set[String], request: UploadAttachments): List[String] = {
    val all = request.files.map(_.filename) ++ request.filename.toList
    all.filter(s => !allowedFilename(allowedExtensions, s.toLowerCase.trim))
  }

  def allowedFilename(allowedExtensions: Set[String], s: String): Boolean = allowedExtensions.exists(s.endsWith)

  /**
   * Allowed suffixes from the field's form JSON, normalised to a leading dot and lower case: "PDF"
   * and ".Pdf" both become ".pdf". Non-string entries are dropped. A missing form or field gives
   * an empty set, which callers treat as no restriction.
   */
  def getAllowedExtensions(user: User, formId: String, field: String): Task[Set[String]] = {
    val r = for {
      optDoc    <- runtimeHandler.loadFormDoc(user, formId)
      formItems <- optDoc match {
                     case Some(doc) => Task(runtimeHandler.buildFormItems(doc))
                     case None      => Task(Nil)
                   }
      optFi     <- Task(formItems.find(_.id == field))
      extension <- optFi match {
                     case Some(fi) =>
                       Task {
                         Lenses.AllowedExtensions.getOption(fi.json).getOrElse(Vector.empty)
                           .flatMap(_.asString)
                           .map(ext => s".${ext.stripPrefix(".")}".toLowerCase.trim).toSet
                       }
                     case None     => Task(Set.empty[String])
                   }
    } yield extension
    r
  }

  /**
   * True only when the form document loads and one of its built items has this id.
   */
  private def fieldExists(user: User, formId: String, field: String): Task[Boolean] =
    runtimeHandler.loadFormDoc(user, formId).map {
      case Some(doc) => runtimeHandler.buildFormItems(doc).exists(_.id == field)
      case None      => false
    }

  /**
   * Builds the limit as value followed by unit from the field's max-size setting, or from
   * FileSize() defaults when the field has none. An unknown field or form yields "".
   */
  def getMaxFileLimit(user: User, formId: String, field: String): Task[String] = {
    val r = for {
      optDoc    <- runtimeHandler.loadFormDoc(user, formId)
      formItems <- optDoc match {
                     case Some(doc) => Task(runtimeHandler.buildFormItems(doc))
                     case None      => Task(Nil)
                   }
      optFi     <- Task(formItems.find(_.id == field))
      maxLimit  <- optFi match {
                     case Some(fi) =>
                       val maxFS = Lenses.MaxFileSize.getOption(fi.json).flatMap(FileSizeHelper.extract(_)).getOrElse(FileSize())
                       Task(s"${maxFS.value}${maxFS.unit}")
                     case None     => Task("")
                   }
    } yield maxLimit
    r
  }

  // The files larger than the limit; nothing when no limit is set
  def getExceededSizeLimit(maxFileSize: Option[Long], files: List[FileBytes]): Task[List[FileInfo]] =
    // The getOrElse(0L) below is not reached as a fallback, because this branch only runs when a
    // limit exists. With a limit of 1000, a 1500-byte file yields FileInfo(name, 1500) and a
    // 1000-byte file passes.
    if (maxFileSize.nonEmpty)
      Task(files.flatMap { file =>
        if (file.src.length > maxFileSize.getOrElse(0L)) Some(FileInfo(file.filename, file.src.length.toInt))
        else None
      })
    else Task(List.empty[FileInfo])

  /**
   * Reads the five segments directly rather than via seg helpers; any other count gives 404. The
   * response is OK even when the chain stops early, because toResponse(Unit) ignores the Option.
   */
  def postDeleteImage(user: User): Handler = { (request: GravityRequest) =>
    /* post /workflowId/workflowInstanceId/store/contentUuid/field */
    if (request.unmatchedPath.segments.length == 5) {
      val workflowId         = request.unmatchedPath.segments(0).value
      val workflowInstanceId = request.unmatchedPath.segments(1).value
      val store              = request.unmatchedPath.segments(2).value
      val uuid               = request.unmatchedPath.segments(3).value
      val field              = request.unmatchedPath.segments(4).value
      val spec               = Spec(workflowId, workflowInstanceId)

      doDeleteImage(user, spec, store, uuid, field) map toResponse
    } else NotFoundResponseT()
  }

  /**
   * Batch attachment upload. Every 'file' item that is an upload is collected, and other item
   * types are skipped.
   */
  def postAddAttachments(user: User): Handler =
    GravityHelper.seg2 { (workflowId, workflowInstanceId) =>
      GravityHelper.seg1 { formId =>
        GravityHelper.seg2 /*last2*/ { (store, field) => { (request: GravityRequest) =>
          val spec        = Spec(workflowId.value, workflowInstanceId.value)
          val optFilename = request.formParameter("name")
          val fileBytes   = request.formItems.getAll("file").flatMap {
            case up: FileUploadItem => Some(FileBytes(up.filename, up.data))
            case _ => None
          }
          for {
            knownField         <- fieldExists(user, formId.value, field.value)
            allowedExtensions  <- getAllowedExtensions(user, formId.value, field.value)
            maxFileLimit       <- getMaxFileLimit(user, formId.value, field.value)
            maxFileSizeOptLong <- Task(FileSizeHelper(maxFileLimit))
            ua                 <- Task(UploadAttachments(user, spec, store.value, field.value, optFilename, fileBytes))
            disallowed         <- Task(getDisallowedFiles(ua))
            // Allowed-extension checking applies only when the field declares at least one allowed
            // extension.
            notAllowed         <- if (allowedExtensions.nonEmpty) Task(getNotAllowedFiles(allowedExtensions, ua)) else Task(List.empty[String])
            exceededLimitList  <- getExceededSizeLimit(maxFileSizeOptLong, fileBytes)
            // Checks run in a fixed order: unknown field, blocked type, type outside the allowed
            // list, then size. Each refusal is logged and answered with 400.
            r                  <- if (!knownField) {
                                  log.warn(s"Refused attachments from ${user.name} due to: Unknown form field ${field.value}")
                                  BadRequestResponseT("Unknown form field")
                                }
                                else if (disallowed.nonEmpty) {
                                  log.warn(s"Refused attachments from ${user.name} due to: Unsupported file type ${disallowed.mkString(",")}")
                                  BadRequestResponseT("Unsupported file type")
                                }
                                else if (notAllowed.nonEmpty) {
                                  log.warn(s"Refused attachments from ${user.name} due to: Only ${allowedExtensions.mkString(", ")} file type allowed")
                                  BadRequestResponseT(s"Only ${allowedExtensions.mkString(", ")} file type allowed")
                                }
                                else if (maxFileSizeOptLong.nonEmpty && exceededLimitList.nonEmpty) {
                                  log.warn(s"Refused attachments from ${user.name} due to: Attachment upload maximum file size limit exceeded")
                                  BadRequestResponseT("Attachment upload maximum file size limit exceeded")
                                }
                                else {
                                  // Stored only after all checks pass for every file, so one bad
                                  // file refuses the whole batch.
                                  addAll(ua) map toResponse
                                }
          } yield r
        }}}}

  def postDeleteAttachments(user: User): Handler = { (request: GravityRequest) =>
    /* post delete/workflowId/workflowInstanceId/store/contentUuid/field */
    if (request.unmatchedPath.segments.length == 5) {
      val workflowId         = request.unmatchedPath.segments(0).value
      val workflowInstanceId = request.unmatchedPath.segments(1).value
      val store              = request.unmatchedPath.segments(2).value
      val uuid               = request.unmatchedPath.segments(3).value
      val field              = request.unmatchedPath.segments(4).value
      val spec               = Spec(workflowId, workflowInstanceId)
      doDeleteAttachment(user, spec, store, uuid, field) map toResponse
    } else NotFoundResponseT()
  }

  /**
   * Stores files one after another through recursion. Files whose add returned None are left out
   * of the result, so if all fail the list is empty and toResponse answers 400.
   */
  def addAll(request: UploadAttachments): Task[List[Attachment]] = request.files match {
    case head :: tail => for {
      // With filename Some("x.pdf"), every file in the batch is saved as "x.pdf"; with None each
      // keeps its own upload name.
      optA  <- add(request.user, request.spec, request.store, request.field, request.filename.getOrElse(head.filename), head.src)
      list  <- addAll(request.copy(files = tail))
    } yield optA.toList ::: list
    case Nil          => Task.now(Nil)
  }

  def add(user: User, spec: Spec, store: String, field: String, filename: String, src: SyncDataBytes):
        Task[Option[Attachment]] =
    doAddAttachment(user, spec, store, field, filename, src.bytes)

  /**
   * The log steps return Option(()), so they never stop the chain. It does stop when the workflow,
   * instance or store location is missing, or when saveBytes fails. Bytes are saved before the
   * document is updated.
   */
  def doAddImage
        (user: User, spec: Spec, store: String, field: String, filename: String, bytes: Array[Byte]):
        Task[Option[Attachment]] = {
    val task = for {
      _    <- OptionT(Task{log.info(s"Adding image user=${user.name} store=$store $filename ${bytes.length} bytes"); Option(())})
      wf   <- OptionT(loadWorkflow        (user, spec.workflowId))

      _    <- OptionT(loadWorkflowInstance(wf,   spec.workflowInstanceId))
      location
           <- OptionT(Elixir.get[BinaryStore].location(LocationId(store)))
      uuid <- OptionT(saveBytes           (location, filename, bytes))
      _    <- OptionT(Task{log.info(s"New image store=$store $filename uuid=$uuid"); Option(())})
      a    <- OptionT(setImage            (user, wf, spec.workflowInstanceId, field, FileInfo(filename, bytes.length), store, uuid))
    } yield a
    task.value
  }

  /**
   * Bytes are removed only when the instance document's field holds exactly this store and uuid.
   * The store content is deleted before the field is unset.
   */
  def doDeleteImage(user: User, spec: Spec, store: String, uuid: String, field: String): Task[Unit] = {
    val task = for {
      _      <- OptionT(Task{log.info(s"Deleting image user=${user.name} store=$store $uuid"); Option(())})
      wf     <- OptionT(loadWorkflow        (user, spec.workflowId))
      _      <- OptionT(loadWorkflowInstance(wf,   spec.workflowInstanceId))
      _      <- OptionT(instanceHasContent  (wf,   spec.workflowInstanceId,
                  Filters.and(===(s"elxPublic.$field.store", BsonString(store)), ===(s"elxPublic.$field.uuid", BsonString(uuid)))))
      location
             <- OptionT(Elixir.get[BinaryStore].location(LocationId(store)))
      // Lifted to Some so the chain continues; a failing remove fails the whole Task instead of
      // yielding None.
      _      <- OptionT(deleteBytesFromStore(location, uuid).map(_.some))
      _      <- OptionT(Task{log.info(s"Deleted image store=$store uuid=$uuid"); Option(())})
      _      <- OptionT(deleteImage         (user, wf, spec.workflowInstanceId, field))
    } yield ()
    task.value map (_ => ())
  }

  def doAddAttachment(user: User, spec: Spec, store: String, field: String, filename: String, bytes: Array[Byte]):
        Task[Option[Attachment]] = {
    val task = for {
      _    <- OptionT(Task{log.info(s"Adding attachment user=${user.name} store=$store $filename ${bytes.length} bytes"); Option(())})
      wf   <- OptionT(loadWorkflow        (user, spec.workflowId))
      _    <- OptionT(loadWorkflowInstance(wf,   spec.workflowInstanceId))
      location
           <- OptionT(Elixir.get[BinaryStore].location(LocationId(store)))
      uuid <- OptionT(saveBytes           (location, filename, bytes))
      _    <- OptionT(Task{log.info(s"New attachment store=$store $filename uuid=$uuid"); Option(())})
      a    <- OptionT(addAttachment       (user, wf, spec.workflowInstanceId, field, FileInfo(filename, bytes.length), store, uuid))
    } yield a
    task.value
  }

  def doDeleteAttachment(user: User, spec: Spec, store: String, uuid: String, field: String): Task[Unit] = {
    val task = for {
      _      <- OptionT(Task{log.info(s"Deleting attachment user=${user.name} store=$store $uuid"); Option(())})
      wf     <- OptionT(loadWorkflow        (user, spec.workflowId))
      _      <- OptionT(loadWorkflowInstance(wf,   spec.workflowInstanceId))
      // Attachments are an array, so elemMatch requires a single element carrying both this store
      // and this uuid.
      _      <- OptionT(instanceHasContent  (wf,   spec.workflowInstanceId,
                  Filters.elemMatch(s"elxPublic.$field", Filters.and(===("store", BsonString(store)), ===("uuid", BsonString(uuid))))))
      location
             <- OptionT(Elixir.get[BinaryStore].location(LocationId(store)))
      _      <- OptionT(deleteBytesFromStore(location, uuid).map(_.some))
      _      <- OptionT(Task{log.info(s"Deleted attachment $field store=$store uuid=$uuid"); Option(())})
      _      <- OptionT(deleteAttachment    (user, wf, spec.workflowInstanceId, field, store, uuid))
    } yield ()
    task.value map (_ => ())
  }

  /**
   * Any load error is dropped to None, which ends the caller's OptionT chain.
   */
  def loadWorkflow(user: User, workflowId: String): Task[Option[Workflow]] =
    workflowDB.load(user, WorkflowId(workflowId)).map(_.toOption)

  def loadWorkflowInstance(wf: Workflow, wfiId: String): Task[Option[Json]] =
    instanceDB.loadById(wf, WorkflowInstanceId(wfiId)).map(_.toOption)

  /**
   * Fetches only _id for the instance that also matches the content filter, giving Some(()) on a
   * match and None otherwise.
   */
  private def instanceHasContent(wf: Workflow, wfiId: String, contentFilter: Bson): Task[Option[Unit]] =
    getCollection(wf)
      .findO(Filters.and(===("_id", BsonString(wfiId)), contentFilter), FindOptions.projections(Projections.include("_id")))
      .firstOptionL
      .map(_.map(_ => ()))

  /**
   * The MIME type is derived from the filename's path. Storage errors are logged and turned into
   * None, so callers stop without a failed Task. On success the new content id is returned as a
   * string.
   */
  def saveBytes(location: Location, filename: String, bytes: Array[Byte]): Task[Option[String]] = {
    val mimeType    = Json.fromString(MimeInfo.mimeType(Path(filename)).value)
    val metadata    = Json.obj("filename" -> Json.fromString(filename), "length" -> Json.fromInt(bytes.length), "mimeType" -> mimeType)

    location.add(Content(FullDataBytes(bytes), metadata)).map(_.value.some) onErrorRecover {
      case ex => log.error(s"Save bytes failed: $ex"); None
    }
  }

  /**
   * Pushes a new element onto the field's array, timestamped with the current epoch millis. It is
   * encoded with circe and parsed into BSON. The audit entry and Some(a) are produced whatever
   * modifiedCount is, so a zero count still reports success.
   */
  def addAttachment
        (user: User, wf: Workflow, wfiId: String, field: String, fileInfo: FileInfo, store: String, uuid: String):
        Task[Option[Attachment]] = {
    val a    = Attachment(fileInfo.filename, store, uuid, user.name, System.currentTimeMillis, fileInfo.length.toLong)
    val cltn = getCollection(wf)
    cltn.updateOneT(
      ===("_id", BsonString(wfiId)),
      Updates.push(s"elxPublic.$field", BsonDocument(a.asJson.noSpaces))
    ) map { reply =>
      auditAddAttachment(user, wfiId, field, a)
      log.info(s"addAttachment $field modifiedCount = " + reply.getModifiedCount)
      Some(a)
    }
  }

  /**
   * Audit details are written as compact JSON with the field, name, size, store and content id.
   */
  def auditAddAttachment(user: User, wfiId: String, field: String, a: Attachment): Unit = {
    val info    = Json.obj(
      "field"     -> Json.fromString(field),
      "filename"  -> Json.fromString(a.name),
      "length"    -> Json.fromLong(a.size),
      "store"     -> Json.fromString(a.store),
      "contentId" -> Json.fromString(a.uuid)
    )
    val success = Success(wfiId, "Added", Some(info.noSpaces))
    auditAppender.append(AuditMessage(user.name, auditComponent, success))
  }

  /**
   * Reads the field's current value first, so a replaced image's bytes are removed from their
   * store before the new attachment is set over it.
   */
  def setImage
        (user: User, wf: Workflow, wfiId: String, field: String, fileInfo: FileInfo, store: String, uuid: String):
        Task[Option[Attachment]] = {
    val a          = Attachment(fileInfo.filename, store, uuid, user.name, System.currentTimeMillis, fileInfo.length.toLong)
    val cltn       = getCollection(wf)
    val filter     = ===("_id", BsonString(wfiId))
    val imageField = s"elxPublic.$field"

    cltn.findO(filter, FindOptions.projections(Projections.include(imageField)))
      .firstOptionL
      .flatMap { optExisting =>
        // With no instance document there is nothing to clean up, but the update still runs and
        // returns Some(a).
        optExisting.map(
          deleteImageFromStore(_, imageField)
        ).getOrElse(Task.unit) flatMap { _ =>
          cltn.updateOneT(filter, Updates.set(imageField, BsonDocument(a.asJson.noSpaces))).map(_ => Some(a))
        }
      }
  }

  /**
   * Best-effort removal. A missing or non-string store or uuid, or an unknown location, ends the
   * chain and getOrElse turns it into a no-op.
   */
  def deleteImageFromStore(doc: immutable.Document, imageField: String): Task[Unit] = {
    val ret = for {
      store <- OptionT(Task.now(BsonETL.get(doc, s"${imageField}.store").flatMap(asString)))
      uuid  <- OptionT(Task.now(BsonETL.get(doc, s"${imageField}.uuid").flatMap(asString)))
      // existing image
      location
            <- OptionT(Elixir.get[BinaryStore].location(LocationId(store)))
      _     <- OptionT(deleteBytesFromStore(location, uuid).map(_.some))
    } yield ()
    ret getOrElse (())
  }

  /**
   * Only BSON strings yield a value; every other BSON type gives None.
   */
  def asString(bv: BsonValue): Option[String] = bv match {
    case b: BsonString => Some(b.getValue)
    case _ => None
  }

  def deleteBytesFromStore(location: Location, uuid: String): Task[Unit] =
    location.remove(ContentId(uuid))

  /**
   * The pull matches on uuid alone, so every array element with that uuid is removed whatever its
   * store. The audit entry is written and Some(()) returned regardless of the count.
   */
  def deleteAttachment
        (user: User, wf: Workflow, wfiId: String, field: String, store: String, uuid: String): Task[Option[Unit]] = {
    val cltn = getCollection(wf)
    cltn.updateOneT(
      ===("_id", BsonString(wfiId)),
      Updates.pull(s"elxPublic.$field", BsonDocument("uuid" -> BsonString(uuid)))
    ) map { reply =>
      auditDeleteAttachment(user, wfiId, field, store, uuid)
      log.info("deleteAttachment modifiedCount = " + reply.getModifiedCount)
      Some(())
    }
  }

  /**
   * Audit details for a removal carry only the field, store and content id.
   */
  def auditDeleteAttachment(user: User, wfiId: String, field: String, store: String, uuid: String): Unit = {
    val info    = Json.obj(
      "field"     -> Json.fromString(field),
      "store"     -> Json.fromString(store),
      "contentId" -> Json.fromString(uuid)
    )
    val success = Success(wfiId, "Deleted", Some(info.noSpaces))
    auditAppender.append(AuditMessage(user.name, auditComponent, success))
  }

  /**
   * Unsets the whole field. Unlike attachments, no audit entry is written.
   */
  def deleteImage(user: User, wf: Workflow, wfiId: String, field: String): Task[Option[Unit]] = {
    val cltn = getCollection(wf)
    cltn.updateOneT(
      ===("_id", BsonString(wfiId)),
      Updates.unset(s"elxPublic.$field")
    ) map { reply =>
      log.info("deleteImage modifiedCount = " + reply.getModifiedCount)
      Some(())
    }
  }

  /**
   * Each workflow keeps its instances in its own database and collection.
   */
  def getCollection(wf: Workflow) = MongoHelper.getCollection(wf.database.value, wf.collection.value)

  /**
   * None, meaning some step of the chain stopped, becomes 400.
   */
  def toResponse(optA: Option[Attachment]): GravityResponse = optA match {
    case Some(a)  => GravityResponse.json(a.asJson)
    case None     => BadRequestResponse()
  }

  /**
   * An empty list, where no file was stored, becomes 400.
   */
  def toResponse(as: List[Attachment]): GravityResponse = {
    if (as.nonEmpty) GravityResponse.json(as.asJson) else BadRequestResponse()
  }
  /**
   * Delete outcomes reach here as Unit, so they always answer OK.
   */
  def toResponse(u: Unit): GravityResponse = OkResponse()
}
