/*
 * An ETL step that reads a task id from each record, looks the task up and moves it to a
 * configured status. Settings are an Info object that buildPanel and savePanel edit and build
 * decodes into a flow. For each record, run looks up the task and checks assignment, prior status
 * and container access, in that order, before applying the status update. A failed check or
 * lookup, or an unknown target status, is passed to cxt.logRecord with the record.
 */
package ambience.task.etl

import ambience.arch.{EitherTELM, TELM, TELMU, RUnit}
import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import ambience.task.*
import ambience.task.Status.*
import ambience.task.manager.{ContainerManager, ContentsManager}
import ambience.task.Update.{PartInfo, SetStatus}
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

object SetTaskStatus extends PanelBuilder with LoggingHelper2:
  val stepType: ETLStepType = ETLStepType("task.SetTaskStatus")

  val InfoJson: Json = Info().asJson
  /**
   * Statuses in this set are left out of the To Status choices.
   */
  val InvalidTo: Set[Status] = Set(NotStarted)

  /**
   * The leading empty id means any status; hasCorrectState skips the check when fromStatus is
   * empty.
   */
  val FromStatusChoices: List[SelectChoice] = ("" :: Status.all.map(_.id)).map(id => SelectChoice(id, Json.fromString(id)))
  val ToStatusChoices: List[SelectChoice] =
    Status.all.filterNot(InvalidTo.contains).map(s => SelectChoice(s.id, Json.fromString(s.id)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Merging the step's json over the defaults fills any missing field with an empty string.
    val json = InfoJson.deepMerge(step.json)

    // Settings that fail to decode show as an empty panel rather than an error.
    val info = json.as[Info].toOption.getOrElse(Info())
    val taskField = PanelItem.text("taskField", "Task Id Field", info.taskField)
    val fromStatus = PanelItem.select("fromStatus", "From Status", Json.fromString(info.fromStatus), FromStatusChoices)
    val toStatus = PanelItem.select("toStatus", "To Status", Json.fromString(info.toStatus), ToStatusChoices)
    Task(Panel(List(taskField, fromStatus, toStatus)))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task:
    val json = InfoJson.deepMerge(results)
    // A decode failure returns its message; on success the step json is replaced by the re-encoded
    // Info.
    json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(error(step), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(run(cxt, info))

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    // An unrecognised toStatus makes every record go to logRecord without a task lookup.
    Status.fromString(info.toStatus).map: toStatus =>
      // The first Left stops the chain, so the update runs only after all checks pass, and the
      // record comes back unchanged.
      val newDocT = for
        taskDef <- EitherTELM(getTaskDef(info, doc))
        _ <- EitherTELM(isAssigned(cxt.user, taskDef))
        _ <- EitherTELM(hasCorrectState(info, taskDef))
        _ <- EitherTELM(ensureAccess(cxt.user, taskDef))
        _ <- EitherTELM(updateStatus(cxt.user, toStatus, taskDef))
      yield doc
      newDocT.value.flatMap:
        case Right(doc2) => Task.now(doc2)
        case Left(err) => cxt.logRecord(doc, err)
    .getOrElse(cxt.logRecord(doc, Error("Invalid Status: " + info.toStatus)))

  def hasCorrectState(info: Info, task: TaskDef): TELMU = Task:
    if task.currentStatus.id == info.fromStatus || info.fromStatus == "" then RUnit
    else Left(Error("Task has status " + task.currentStatus.id + " expected " + info.fromStatus))

  def isAssigned(user: User, task: TaskDef): TELMU = Task:
    if task.assignedTo == user.name then RUnit else Left(Error("Task not assigned to " + user.name))

  def ensureAccess(user: User, task: TaskDef): TELMU =
    // Only the success of the container lookup matters; the container itself is discarded.
    ContainerManager.getContainerT(user, task.containerId).map(_.map(_ => ()))

  def updateStatus(user: User, toStatus: Status, taskDef: TaskDef): TELMU =
    val update = SetStatus(PartInfo(taskDef.containerId, taskDef.taskId), toStatus)
    ContentsManager.doApplyUpdate(user, update)

  def getTaskDef(info: Info, doc: ETLRecord): TELM[TaskDef] =
    // A missing field or a non-string value yields the "Can't find" error.
    BsonETL.getString(doc, info.taskField) match
      case Some(bs: BsonString) => getTaskDef(bs.getValue)
      case _ => Task.now(Left(Error("Can't find " + info.taskField + " definition")))

  def getTaskDef(taskId: String): TELM[TaskDef] =
    for taskOpt <- ContentsManager.getLinkedTask(taskId) yield taskOpt match
      case Some(task) => Right(TaskDef(taskId, task.status, task.containerId, task.assignedTo))
      case None => Left(Error(s"Task $taskId not found"))

  final case class Info(taskField: String = "", fromStatus: String = "", toStatus: String = "")

  final case class TaskDef(taskId: String, currentStatus: Status, containerId: String, assignedTo: String)
