/*
 * Attaches an inferred dataset schema to each record passing through an ETL step. The panel lists
 * the user's datasets as select choices, with the saved dataset preselected, and savePanel decodes
 * the submitted JSON back into the step. build decodes the step's Info and wires in run. run
 * resolves the credentials owner once, then asks the datasets API for each record to infer the
 * chosen dataset's schema.
 */
package ambience.datasets.etl

import ambience.api.Datasets
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl._
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object InferSchema extends PanelBuilder with LoggingHelper2 {

  final case class Info(dataset: String = "")

  val stepType = ETLStepType("datasets.InferSchema")

  lazy val datasetsAPI = Elixir.get[Datasets]

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A step whose JSON fails to decode shows an empty selection instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    datasetsAPI.getDatasets(cxt.user).flatMap { list =>
      val datasetsChoices = list.map(n => SelectChoice(n.value, Json.fromString(n.value)))
      val datasets = PanelItem.select("dataset", "Dataset", Json.fromString(info.dataset), datasetsChoices)
      Task(Panel(datasets :: Nil))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decoding failure becomes its message string; on success the step's JSON is replaced by
      // the re-encoded Info.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context, info: Info): BsonFlow =
    DatasetsCategory.privilegeCheckWrapper(cxt) { from =>
      Observable.fromTask(ambience.datasets.etl.Util.getUser(cxt.credentials.owner)).flatMap {
        case Left(msg) =>
          // Without a resolvable owner the records pass through unchanged
          log.error(msg)
          from
        case Right(user) =>
          // Inference is called again for every record, not once per flow.
          from.flatMap(doc => Observable.fromTask(run(cxt, info, user, doc)))
      }
    }

  def run(cxt: Builder.Context, info: Info, user: User, doc: ETLRecord): Task[ETLRecord] =
    for {
      _       <- logInfo(cxt, "Starting InferSchema")
      schema  <- datasetsAPI.inferSchema(user, Datasets.Name(info.dataset))
      // Each field is written as compact JSON and parsed into a BSON Document, so "schema" holds a
      // list of documents.
      updated <- Task(doc.updated("schema", schema.fields.map(f => Document(f.asJson.noSpaces))))
      _       <- logInfo(cxt, s"InferSchema complete (${schema.fields.size} fields)")
    } yield updated

  def logInfo(cxt: Builder.Context, msg: String): Task[Unit] = cxt.logT(LogMessage.Info(msg))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decoding failures are turned into a BuildError by error(step).
    step.json.as[Info].bimap(error(step), info => run(cxt, info))

}
