package ambience.task.etl

import ambience.arch.Arch.opts
import ambience.arch.{EitherTELM, TELM}
import ambience.bson.BsonETL.getString
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.task.etl.FromMail.{
  addAttachments,
  buildRawAttachment,
  getContainer,
  prepareDueDate
}
import ambience.task.manager.{CommentsManager, ContainerManager, ContentsManager}
import ambience.task.{Add, PartIdName, Priority, Update}
import cats.implicits.{catsStdInstancesForEither, catsSyntaxEither, catsSyntaxEitherId, toFunctorOps}
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.regex.Pattern
import java.util.{Calendar, UUID}
import scala.jdk.CollectionConverters._

object FromMailThread extends PanelBuilder with LoggingHelper2 {
  type Container     = FromMail.Container
  type ParentId      = FromMail.ParentId
  type TaskDef       = FromMail.TaskDef
  type RawAttachment = FromMail.RawAttachment

  final case class Info(
    containerField: String = "",
    assignToField:  String = "",
    dueDateField:   String = "",
    prefixField:    String = ""
  )

  final case class Request(cxt: Context, container: Container, prefix: String, parentId: ParentId, taskDef: TaskDef)
  final case class Result(taskId: String, subjectPrefix: String, existingThread: Boolean)

  override val stepType: ETLStepType = ETLStepType("task.FromMailThread")

  val InfoJson: Json = Info().asJson

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json           = InfoJson.deepMerge(step.json)
    val info           = json.as[Info].toOption.getOrElse(Info())
    val containerField = PanelItem.text("containerField", "Task List Field",  info.containerField)
    val assignToField  = PanelItem.text("assignToField",  "Assign To Field",  info.assignToField)
    val dueDateField   = PanelItem.text("dueDateField",   "Due Date Field",   info.dueDateField)
    val prefixField    = PanelItem.text("prefixField",    "Prefix Field",     info.prefixField)
    Task(Panel(List(containerField, assignToField, dueDateField, prefixField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      json.as[Info].bimap(
        _.message,
        info => {
          val json = info.asJson
          step.copy(json = json)
        }
      )
    }

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(
      err  => error(step, err),
      info => run(cxt)(info)
    )
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.mapEval(run(cxt, info))
  }

  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = (for {
    container <- EitherTELM(getContainer(info.containerField, doc))
    parentId  <- EitherTELM(getInbox(cxt.user, container))
    _         <- EitherTELM(ensureAccess(cxt.user, container, parentId))
    prefix    <- EitherTELM(extractPrefix(info, doc))
    taskDef   <- EitherTELM(getTaskDef(cxt.user, info, doc))
    result    <- EitherTELM(insertMail(Request(cxt, container, prefix, parentId, taskDef)))
    _         <- EitherTELM(addAttachments(cxt.user, Update.PartInfo(container.id, result.taskId), taskDef.attachments))
  } yield {
    doc.updated(
      "taskId"         -> result.taskId,
      "subjectPrefix"  -> result.subjectPrefix,
      "existingThread" -> result.existingThread
    )
  }).value.flatMap {
    case Right(doc2) => Task.now(doc2)
    case Left (err)  => cxt.logRecord(doc, err)
  }

  def extractPrefix(info: Info, doc: ETLRecord): TELM[String] = Task {
    getString(doc, info.prefixField).flatMap(bs => opts(bs.getValue)) match {
      case Some(s) => Right(s)
      case None    => Left(Error(s"Missing prefix string ${info.prefixField}"))
    }
  }

  def insertMail(request: Request): TELM[Result] =
    extractCounterId(request.taskDef.name, request.prefix) match {
      case Some(counterId) => insertComment(request, counterId)
      case None            => insertTask(request)
    }

  def insertTask(request: Request): TELM[Result] = (for {
    counter       <- EitherTELM(bumpCounter(request.container))
    subjectPrefix <- EitherTELM(Task(Right(buildSubjectPrefix(request.prefix, counter))))
    taskDef2      <- EitherTELM(Task(Right(newSubject(request.taskDef, subjectPrefix))))
    lastChild     <- EitherTELM(getLastChild(request.cxt.user, request.container, request.parentId))
    newId         <- EitherTELM(buildTask(request.copy(taskDef = taskDef2), lastChild).map(_.asRight))
  } yield {
    Result(newId, subjectPrefix, existingThread = false)
  }).value

  def newSubject(taskDef: TaskDef, subjectPrefix: String): TaskDef =
    taskDef.copy(name = s"$subjectPrefix ${taskDef.name}")

  def pad4(i: Int): String = "%04d".format(i)

  // Builds a thread marker of the form <prefix-yyyy-nnnn>
  def buildSubjectPrefix(prefix: String, counter: Int): String = {
    val year = Calendar.getInstance().get(Calendar.YEAR)
    s"<$prefix-$year-${pad4(counter)}>"
  }

  def bumpCounter(container: Container): TELM[Int] =
    ContainerManager.bumpContainerCounter(container.id).map(
      _.toRight(Error(s"Can't bump counter of ${container.id}"))
    )

  def insertComment(request: Request, subjectPrefix: String): TELM[Result] = (for {
    optPartIdName <- EitherTELM(getPartWithPrefix(request, subjectPrefix))
    partId        <- EitherTELM(optPartIdName match {
      case Some(partId) =>
        CommentsManager.add(request.cxt.user, partId._id, request.taskDef.description).map(_.as(partId._id))
      case None         =>
        insertTask(request).map(_.map(_.taskId))
    })
  } yield {
    Result(partId, subjectPrefix, optPartIdName.isDefined)
  }).value

  def getPartWithPrefix(request: Request, subjectPrefix: String): TELM[Option[PartIdName]] = {
    val ret = ContentsManager.getPartIdNames(
      request.cxt.user, request.container.id, request.parentId.value
    ).find(
      _.name.contains(subjectPrefix)
    ).firstOptionL.map(Right(_))
    ret.map(r => {
      log.info(s"getPartWithPrefix: $subjectPrefix returns $r")
      r
    })
  }

  def extractCounterId(subject: String, prefix: String): Option[String] = {
    val literal = Pattern.quote(prefix)
    val regex   = raw"""^.*(<$literal-\d\d\d\d-\d+>).*$$""".r
    val ret = subject match {
      case regex(counterId) => Some(counterId)
      case _                => None
    }
    log.info(s"extractCounterId($subject,$prefix) returns $ret")
    ret
  }

  def getInbox(user: User, container: Container): TELM[ParentId] =
    ContentsManager.getPartInfosByName(user, container.id, "", "Inbox").firstOptionL.map {
      case Some(partInfo) => Right(FromMail.ParentId(partInfo.partId))
      case None           => Right(FromMail.ParentId(""))
    }

  def getLastChild(user: User, container: Container, parentId: ParentId): Task[Either[LogMessage, String]] =
    ContentsManager.getParts(user, container.id, parentId.value).toListL.map(
      parts => ambience.task.DependencySorter.sort(parts.toVector) match {
        case Right(values) => Right(values.lastOption.map(_._id).getOrElse(""))
        case Left (value)  => Left(Error(value))
      }
    )

  def ensureAccess(user: User, container: Container, parentId: ParentId): Task[Either[LogMessage, Unit]] = (for {
    _ <- EitherTELM(ContainerManager.getContainerT(user, container.id).map(_.map(_ => ())))
    _ <- EitherTELM(ContentsManager.isValidPartT(container.id, parentId.value))
  } yield ()).value

  def getTaskDef(user: User, info: Info, doc: ETLRecord): Task[Either[LogMessage, TaskDef]] = Task {
    (for {
      assignedTo <- Some(getString(doc, info.assignToField).map(_.getValue).getOrElse(user.name))
      rawDueDate <- Some(getString(doc, info.dueDateField).map(_.getValue).getOrElse(""))
      from       <- doc.get[BsonString]("from").map(_.getValue)
      subject    <- Some(doc.get[BsonString]("subject").map(_.getValue).getOrElse("No subject"))
      html       <- doc.get[BsonString]("html").map(_.getValue)
      attachments<- doc.get[BsonArray]("attachments").map(_.getValues.asScala.toList)
    } yield FromMail.TaskDef(
      subject, from, html, assignedTo, prepareDueDate(rawDueDate), attachments.flatMap(buildRawAttachment)
    )).toRight(Error("Can't build task definition"))
  }

  def buildTask(request: Request, dependsOnId: String): Task[String] = {
    val name = s"${request.taskDef.name} [${request.taskDef.from}]"
    val add = Add(
      request.container.id, request.parentId.value, dependsOnId,
      name, request.taskDef.description, Set.empty,
      Priority.Normal, request.taskDef.dueDate, 0, 0
    )
    for {
      uuid <- Task(UUID.randomUUID.toString)
      doc  <- Task(ContentsManager.buildAddDoc(request.taskDef.assignedTo, uuid, add))
      coll <- ambience.task.Collections.contentsCltnT
      _    <- coll.insertOneT(doc)
    } yield uuid
  }
}
