/*
 * Turns each incoming record into newly inserted tasks. It reads three configured field names
 * (task list, parent and task definition), resolves the task list by id or by name, checks access
 * to it and to the parent, then finds the parent's last existing child. It then parses the nested
 * task definition and inserts it, with its children, chaining each new task after the previous
 * one. The new top-level task id is written back to the record as "taskId". Any failure along the
 * way goes to cxt.logRecord instead of failing the stream.
 */
package ambience
package task
package etl

import arch._
import bson._
import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import module.UserDB.User
import panel.Panel
import task.manager.ContainerManager._
import task.manager.ContentsManager._

import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import io.circe._
import io.circe.generic.auto._
import io.circe.parser.parse
import io.circe.syntax._
import java.util.UUID
import monix.eval.Task
import monix.reactive.Observable
import org.bson._

object AddTasks extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("task.AddTasks")

  case class Info(containerField: String = "", parentField: String = "", taskField: String = "")
  case class Container(id: String, name: String)
  case class ParentId(value: String) extends AnyVal
  case class TaskDef(
    name: String, description: String = "", assignedTo: String = "",
    dueDate: String = "", children: List[TaskDef] = Nil
  )

  /**
   * Defaults that are deep-merged under stored or submitted JSON, so absent keys decode as empty
   * strings. TaskDefJson gives no default for "name", so a definition without one fails to decode.
   */
  val InfoJson    = Info().asJson
  val TaskDefJson = Json.obj(
    "description" -> Json.fromString(""),
    "assignedTo"  -> Json.fromString(""),
    "children"    -> Json.fromValues(Nil)
  )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, the panel shows empty fields instead of failing.
    val info = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info())
    val containerField = text("containerField", "Task List Field", info.containerField)
    val parentField    = text("parentField"   , "Parent Field"   , info.parentField)
    val taskField      = text("taskField"     , "Task Field"     , info.taskField)
    Task(Panel(List(containerField, parentField, taskField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val merged = InfoJson.deepMerge(results)
      merged.as[Info].bimap(
        err  => err.message,
        info => step.copy(json = info.asJson)
      )
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    val attempt = json.as[Info]
    // Only the configuration is decoded here; records are processed later, when the returned flow
    // is applied to an Observable.
    attempt.bimap(err => error(step, err), info => (from: Observable[ETLRecord]) => run(cxt)(info)(from))
  }

  def run(cxt: Builder.Context)(info: Info)
    (from: Observable[ETLRecord]): Observable[ETLRecord] = from.mapEval(run(cxt, info))

  /**
   * Each EitherT step stops at the first Left. Container and access are checked before any
   * children are read, and nothing is inserted unless every earlier step succeeded.
   */
  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    (for {
      container <- EitherT(getContainer(info, doc))
      parentId  <- EitherT(getParent(info, doc))
      _         <- EitherT(ensureAccess(cxt.user, container, parentId))
      lastChild <- EitherT(getLastChild(cxt.user, container, parentId))
      taskDef   <- EitherT(getTaskDef(cxt.user, info, doc))
      // buildTasks is given a one-element list, so newId is the id of the top-level task, not of
      // its children.
      newId     <- EitherT(buildTasks(container, parentId, lastChild, List(taskDef)).map(_.asRight[LogMessage]))
    } yield doc.updated("taskId" -> newId)).value.flatMap {
      case Right(doc) => Task.now(doc)
      case Left(err)  => cxt.logRecord(doc, err)
    }

  def getContainer(info: Info, doc: ETLRecord): Task[Either[LogMessage, Container]] =
    getContainerMap().map { cmap =>
      // The field may hold either the container id or the container name
      val ret = BsonETL.getString(doc, info.containerField).map(_.getValue).flatMap { container =>
        // An id match is tried first. Otherwise the first entry whose name equals the value is
        // used, so duplicate names resolve to whichever entry the map yields first.
        cmap.get(container) match {
          case Some(name) => Some(Container(container, name))
          case None       => cmap.find(kv => kv._2 == container).map { case (a, b) => Container(a, b) }
        }
      }
      ret.toRight(LogMessage.Error("Can't identify container"))
    }

  def getParent(info: Info, doc: ETLRecord): Task[Either[LogMessage, ParentId]] = Task {
    // With no parent field configured, or a record missing that field, the parent id is the empty
    // string.
    if (info.parentField.isEmpty)
      Right(ParentId(""))
    else Right(ParentId(BsonETL.getString(doc, info.parentField).map(_.getValue).getOrElse("")))
  }

  def getLastChild(user: User, container: Container, parentId: ParentId): Task[Either[LogMessage, String]] =
    getParts(user, container.id, parentId.value).toListL.map { parts =>
      // New tasks depend on the last part in dependency order; with no existing parts, dependsOnId
      // is "".
      DependencySorter.sort(parts.toVector) match {
        case Right(values) => Right(values.lastOption.map(_._id).getOrElse(""))
        case Left(value)   => Left(LogMessage.Error(value))
      }
    }

  def ensureAccess(user: User, container: Container, parentId: ParentId): Task[Either[LogMessage, Unit]] =
    (for {
      // Only success matters here; the fetched container value is discarded.
      _ <- EitherT(getContainerT(user, container.id).map(_.map(_ => ())))
      _ <- EitherT(isValidPartT (container.id, parentId.value))
    } yield ()).value

  def getTaskDef(user: User, info: Info, doc: ETLRecord): Task[Either[LogMessage, TaskDef]] = Task {
    BsonETL.get(doc, info.taskField) match {
      // Only an embedded document is accepted; a string, array or missing value produces the error
      // below.
      case Some (v: BsonDocument) => getTaskDef(user, v.toJson())
      case _                      => Left(LogMessage.Error(s"Can't find ${info.taskField} definition"))
    }
  }

  def getTaskDef(user: User, jsonString: String): Either[LogMessage, TaskDef] =
    parse(jsonString).left.map(err => LogMessage.Error(s"Can't build TaskDef: $err")).
      flatMap(json => buildTaskDef(user, json))

  def buildTaskDef(user: User, json: Json): Either[LogMessage, TaskDef] = {
    val hc = TaskDefJson.deepMerge(json).hcursor
    for {
      name <- hc.downField("name").as[String].left.map(err => LogMessage.Error(s"Error reading name: ${err.getMessage}"))
      // A description of the wrong type becomes "" instead of failing.
      description   <- Right(hc.downField("description").as[String].left.map(_ => "").merge)
      assignedToRaw <- Right(hc.downField("assignedTo").as[String].toOption.getOrElse(""))
      // An empty or missing assignee falls back to the user running the step.
      assignedTo    <- Right(if (assignedToRaw.isEmpty) user.name else assignedToRaw)
      dueDateRaw    <- Right(hc.downField("dueDate").as[String].left.map(_ => "").merge)
      dueDate       <- Right(prepareDueDate(dueDateRaw))
      rawChildren   <- hc.downField("children").as[List[Json]].left.map(err => LogMessage.Error(s"Can't load children ${err.getMessage}"))
      children      <- buildTaskDefs(user, rawChildren)
    } yield TaskDef(name, description, assignedTo, dueDate, children)
  }

  def prepareDueDate(dmy: String): String =
    // Values starting with "+" or "-" are treated as relative offsets and converted to an absolute
    // date; any other text passes through unchanged.
    if (dmy.startsWith("+") || dmy.startsWith("-"))
      DMY.toString(RelativeDMY.offset(dmy))
    else dmy

  def buildTaskDefs(user: User, json: List[Json]): Either[LogMessage, List[TaskDef]] =
    json match {
      case head :: tail =>
        // The first child that fails stops the whole list.
        for (h <- buildTaskDef(user, head); t <- buildTaskDefs(user, tail)) yield h :: t
      case Nil => Right(Nil)
    }

  def buildTasks(
    container: Container, parentId: ParentId, dependsOnId: String, taskDefs: List[TaskDef]
  ): Task[String] =
    taskDefs match {
      case head :: tail =>
        // For defs [A with child C, B] under parent P whose last child is L, A depends on L. C
        // goes under A with dependsOnId "", and B depends on A. The result is A's id.
        doAdd(container, parentId, dependsOnId, head).flatMap { result =>
          (if (head.children.nonEmpty) buildTasks(container, ParentId(result), "", head.children) else Task.unit).flatMap { _ =>
            buildTasks(container, parentId, result, tail).map      (_ =>       result)
          }
        }
      // The empty-list result is ignored by callers, which keep the head's id.
      case Nil => Task.now(parentId.value)
    }

  def doAdd(container: Container, parentId: ParentId, dependsOnId: String, taskDef: TaskDef): Task[String] = {
    val add = task.Add(
      container.id, parentId.value, dependsOnId, taskDef.name, taskDef.description,
      Set.empty, task.Priority.Normal, taskDef.dueDate, 0, 0
    )
    for {
      // The UUID is created inside Task, so each evaluation yields a fresh id.
      uuid <- Task(UUID.randomUUID().toString)
      doc  <- Task(buildAddDoc(taskDef.assignedTo, uuid, add))
      _    <- Collections.contentsCltnT.flatMap(_.insertOneT(doc))
    } yield uuid
  }
}
