/*
 * Turns each incoming mail record into a new task in a container's Inbox, using a step whose
 * settings name three record fields. buildPanel and savePanel show and save those settings, always
 * merged over empty defaults. build turns them into a flow that sends every record through run.
 * For each record, run finds the container, the Inbox parent, checks access, picks the dependency,
 * builds the task definition, inserts the task and then adds attachments, stopping at the first
 * Left. A finished record gains a taskId field, and a failed one is passed with its error to the
 * context's logRecord.
 */
package ambience
package task
package etl

import ambience.arch._
import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui._
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.task.manager.{ ContainerManager, ContentsManager }
import com.alvator.arch.{ FullDataBytes, LogMessage, LoggingHelper2 }
import com.alvator.gravity.Gravity.FileUploadItem
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval._
import monix.reactive.Observable
import org.mongodb.scala.bson.{ BsonArray, BsonBinary, BsonString, BsonValue }

import scala.jdk.CollectionConverters._

object FromMail extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("task.FromMail")

  final case class Info(containerField: String = "", assignToField: String = "", dueDateField: String = "")
  /**
   * Defaults lie under the stored JSON, so a key missing from a step decodes as an empty string
   * instead of failing.
   */
  val InfoJson = Info().asJson

  final case class Container(id: String, name: String)
  final case class ParentId(value: String) extends AnyVal
  final case class TaskDef(
      name: String,
      from: String,
      description: String = "",
      assignedTo: String = "",
      dueDate: String = "",
      attachments: List[RawAttachment] = Nil
  )

  final case class RawAttachment(contentType: String, filename: String, bytes: Array[Byte])

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // deepMerge lets values in step.json override the defaults; if decoding still fails, the panel
    // silently falls back to Info().
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())
    val containerField = PanelItem.text("containerField", "Task List Field", info.containerField)
    val assignToField = PanelItem.text("assignToField", "Assign To Field", info.assignToField)
    val dueDateField = PanelItem.text("dueDateField", "Due Date Field", info.dueDateField)
    Task(Panel(containerField :: assignToField :: dueDateField :: Nil))
  }

  /**
   * Unlike buildPanel, a decode failure is returned as Left with the decoder's message rather than
   * replaced by defaults.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    val json = InfoJson.deepMerge(results)
    json
      .as[Info]
      .bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
  }

  /**
   * A decode failure becomes a BuildError through error(step, err); on success the flow is a
   * function that applies run to every record.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => (from: Observable[ETLRecord]) => run(cxt)(info)(from)
      )
  }
  
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time and keeps their order.
    from.mapEval(doc => run(cxt, info)(doc))
  
  /**
   * Each stage is wrapped in EitherTELM so the first Left skips the rest. buildTask yields a plain
   * Task, so its id is lifted with asRight. If addAttachments fails, the task is already inserted,
   * yet the record goes to logRecord without a taskId.
   */
  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    { for {
      container <- EitherTELM(getContainer(info.containerField, doc))
      parentId <- EitherTELM(getInbox(cxt.user, container))
      _ <- EitherTELM(ensureAccess(cxt.user, container, parentId))
      lastChild <- EitherTELM(getLastChild(cxt.user, container, parentId))
      taskDef <- EitherTELM(getTaskDef(cxt.user, info, doc))
      newId <- EitherTELM(buildTask(container, parentId, lastChild, taskDef).map(_.asRight[LogMessage]))
      _ <- EitherTELM(addAttachments(cxt.user, Update.PartInfo(container.id, newId), taskDef.attachments))
    } yield doc.updated("taskId" -> newId)
    }.value
      .flatMap(
        _.fold(
          err => cxt.logRecord(doc, err),
          Task.now
        )
      )

  def getContainer(containerField: String, doc: ETLRecord): TELM[Container] =
    ContainerManager.getContainerMap().map { cmap =>
      // The field's value is tried first as a container id, then as a container name. For example,
      // "Work" that is not a key but is some entry's name gives Container(thatKey, "Work"). A
      // missing field or no match gives the Left below.
      val ret = BsonETL.getString(doc, containerField).map(_.getValue()).flatMap { container =>
        cmap.get(container) match {
          case Some(name) => Some(Container(container, name))
          case None       => cmap.find { case (_, v) => v == container }.map { case (a, b) => Container(a, b) }
        }
      }
      ret.toRight(LogMessage.Error("Can't identify container"))
    }

  def getInbox(user: User, container: Container): TELM[ParentId] =
    // Never returns Left. With no Inbox part, the empty ParentId("") is used as the parent from
    // then on.
    ContentsManager.getPartInfosByName(user, container.id, "", "Inbox").firstOptionL.map {
      case Some(partInfo) => Right(ParentId(partInfo.partId))
      case None           => Right(ParentId(""))
    }

  def getLastChild(user: User, container: Container, parentId: ParentId): Task[Either[LogMessage, String]] =
    ContentsManager.getParts(user, container.id, parentId.value).toListL.map { parts =>
      // The last part in dependency order becomes the new task's dependsOn. An empty list gives
      // "", and a sorter error becomes a Left.
      DependencySorter.sort(parts.toVector) match {
        case Right(values) => Right(values.lastOption.map(_._id).getOrElse(""))
        case Left(value)   => Left(LogMessage.Error(value))
      }
    }

  def ensureAccess(user: User, container: Container, parentId: ParentId): Task[Either[LogMessage, Unit]] =
    { for {
      // Only whether the container lookup succeeds matters; its value is thrown away.
      _ <- EitherTELM(ContainerManager.getContainerT(user, container.id).map(_.map(_ => ())))
      _ <- EitherTELM(ContentsManager.isValidPartT(container.id, parentId.value))
    } yield ()
    }.value

  def getTaskDef(user: User, info: Info, doc: ETLRecord): Task[Either[LogMessage, TaskDef]] =
    Task {
      val optTask = for {
        // assignedTo falls back to the user's name, the due date to "" and the subject to "No
        // subject". from, html and the attachments array are required, so any one of them absent
        // or of another BSON type makes the whole result None.
        assignedTo <- Some(BsonETL.getString(doc, info.assignToField).map(_.getValue()).getOrElse(user.name))
        rawDueDate <- Some(BsonETL.getString(doc, info.dueDateField).map(_.getValue()).getOrElse(""))
        from <- doc.get[BsonString]("from").map(_.getValue())
        subject <- Some(doc.get[BsonString]("subject").map(_.getValue()).getOrElse("No subject"))
        html <- doc.get[BsonString]("html").map(_.getValue())
        attachments <- doc.get[BsonArray]("attachments").map(_.getValues().asScala.toList)
      } yield TaskDef(
        subject,
        from,
        html,
        assignedTo,
        prepareDueDate(rawDueDate),
        attachments.flatMap(buildRawAttachment)
      )
      optTask.toRight(LogMessage.Error("Can't build task definition"))
    }

  /**
   * Non-document entries, and entries lacking a string contentType, a string filename or binary
   * bytes, give None and are dropped by the caller's flatMap.
   */
  def buildRawAttachment(bv: BsonValue): Option[RawAttachment] = {
    val optDoc = if (bv.isDocument) Some(ETLRecord(bv.asDocument)) else None
    for {
      doc <- optDoc
      contentType <- doc.get[BsonString]("contentType").map(_.getValue())
      filename <- doc.get[BsonString]("filename").map(_.getValue())
      bytes <- doc.get[BsonBinary]("bytes").map(_.getData())
    } yield RawAttachment(contentType, filename, bytes)
  }

  // Relative dates start with a sign and are resolved against today
  def prepareDueDate(dmy: String): String =
    // Only signed strings are resolved; anything else, including "", passes through unchanged.
    if (dmy.startsWith("+") || dmy.startsWith("-")) DMY.toString(RelativeDMY.offset(dmy)) else dmy

  def buildTask(container: Container, parentId: ParentId, dependsOnId: String, taskDef: TaskDef): Task[String] = {
    // The title is the subject followed by the sender in brackets, e.g. "Invoice [sender]", with
    // no tags and Normal priority.
    val add = Add(
      container.id,
      parentId.value,
      dependsOnId,
      s"${taskDef.name} [${taskDef.from}]",
      taskDef.description,
      Set.empty,
      Priority.Normal,
      taskDef.dueDate,
      0,
      0
    )
    def insert(uuid: String): Task[String] =
      for {
        doc <- Task(ContentsManager.buildAddDoc(taskDef.assignedTo, uuid, add))
        _ <- Collections.contentsCltnT.flatMap(_.insertOneT(doc))
      } yield uuid

    // A fresh random UUID becomes the task id and is returned once the insert completes.
    Task(java.util.UUID.randomUUID.toString).flatMap(insert)
  }

  // Each attachment is added in turn; the first failure stops the rest
  def addAttachments(user: User, partInfo: Update.PartInfo, raw: List[RawAttachment]): TELMU =
    // Recursion ends on the empty list with success, so an empty attachment list never fails.
    raw match {
      case Nil => TRUnit
      case head :: tail =>
        EitherTELM(addAttachment(user, partInfo, head))
          .flatMap(_ => EitherTELM(addAttachments(user, partInfo, tail)))
          .value
    }

  def addAttachment(user: User, part: Update.PartInfo, att: RawAttachment): TELMU =
    // The filename fills both name slots, the size is the byte count, and the content type is
    // lower-cased.
    ContentsManager
      .addAttachment(
        user,
        part.containerId,
        part.partId,
        FileUploadItem(
          att.filename,
          att.filename,
          att.bytes.length,
          FullDataBytes(att.bytes),
          Some(att.contentType.toLowerCase)
        )
      )
      .map {
        // The manager signals success with LogMessage.None; any other message is treated as a
        // failure.
        case LogMessage.None => RUnit
        case err             => Left(err)
      }
}
