/*
 * Runs an ETL step that, for each incoming record, finds tasks assigned to the current user,
 * optionally narrowed by status. It emits one copy of the record per task, enriched with task and
 * container fields. The panel methods show and save the step's status choice as JSON, and build
 * decodes the same settings to wire run into the flow. Every settings read merges the step JSON
 * over the default Info, so a missing status falls back to empty.
 */
package ambience.task.etl

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import ambience.task.manager.ContainerManager
import ambience.task.{Collections, LinkedTaskBuilder, Priority, Status}
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object ListTasks extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("task.ListTasks")

  final case class Info(status: String = "")

  val InfoJson: Json = Info().asJson

  final case class TaskDef(
    taskId: String, currentStatus: Status, containerId: String, assignedTo: String)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A decode failure here shows an empty status instead of failing the panel.
    val info = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info())
    val status = PanelItem.select("status", "Status", Json.fromString(info.status), StatusChoices)
    Task(Panel(List(status)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
      : Task[Either[String, ETLStep]] = Task {
    // Decode errors become the Left message returned to the panel.
    InfoJson.deepMerge(results).as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    InfoJson.deepMerge(step.json).as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)
    )
  }

  val StatusChoices: List[SelectChoice] =
    ("" :: "Active" :: Status.all.map(_.id)).map { id =>
      SelectChoice(id, Json.fromString(id))
    }

  /**
   * The unfinished statuses that the "Active" choice expands to.
   */
  val Active: List[BsonString] = List("NotStarted", "InProgress", "Paused", "Blocked")
    .map(BsonString(_))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord])
      : Observable[ETLRecord] = {
    // A single input record can yield zero or many output records, one per matching task.
    from.flatMap(doc => run(cxt, info)(doc))
  }

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Observable[ETLRecord] = {
    val filter = getStatusFilter(info, CodexFilter.Eq("assignedTo", BsonString(cxt.user.name)))
    for {
      cltn   <- Observable.fromTask(Collections.contentsCltnT)
      // The container map is fetched per input record, and a container id missing from it gives an
      // empty containerName.
      lookup <- Observable.fromTask(ContainerManager.getContainerMap())
      ret    <- cltn.findO(filter)
                  .flatMap(found => Observable.fromIterable(LinkedTaskBuilder(found)))
                  .map { lt =>
                    doc.updated(
                      "containerId" -> BsonString(lt.containerId),
                      "containerName" -> BsonString(lookup.getOrElse(lt.containerId, "")),
                      "taskId" -> BsonString(lt._id),
                      "taskName" -> BsonString(lt.taskName),
                      "status" -> BsonString(lt.status.id),
                      "priority" -> BsonString(Priority.label(lt.priority)),
                      "dueDate" -> BsonString(lt.dueDate))
                  }
    } yield ret
  }

  // An empty status matches every task; "Active" matches any of the unfinished statuses.
  def getStatusFilter(info: Info, base: CodexFilter) = info.status match {
    case ""       => base
    case "Active" => CodexFilter.And(CodexFilter.In("status", Active.toSet), base)
    // Any other value is matched as one exact status id.
    case set      => CodexFilter.And(CodexFilter.Eq("status", BsonString(set)), base)
  }
}
