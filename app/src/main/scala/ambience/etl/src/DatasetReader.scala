/*
 * For each incoming record, builds the records of a chosen dataset with that record as parameters
 * and merges each into it. The step's only setting is the dataset name, decoded by laying the
 * stored JSON over a default Info. build turns that setting into a flow through run, buildPanel
 * offers the owner's datasets as a select field, and savePanel writes the chosen name back into
 * the step.
 */
package ambience.etl.src

import ambience.api.Datasets
import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.serverui.PanelItem.select
import ambience.etl.serverui._
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

object DatasetReader extends PanelBuilder with LoggingHelper2 {
  final case class Info(dataset: String = "")

  val  stepType: ETLStepType =  ETLStepType("src.DatasetReader")
  val InfoJson: Json = Info().asJson

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Stored keys win over the defaults, so an empty object still decodes, e.g. {} gives Info("").
    val json = InfoJson deepMerge step.json

    json.as[Info].left.map(err => error(step, err)).map[BsonFlow](info => from => run(cxt)(info)(from))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson deepMerge step.json
    // A setting that fails to decode shows an empty selection instead of failing the panel.
    val info = json.as[Info].toOption getOrElse Info()

    for {
      datasetChoices <- availableDatasets(cxt.user)
      datasetField   = select("dataset", "Dataset", Json fromString info.dataset, datasetChoices)
    } yield Panel(List(datasetField))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson deepMerge results

      json.as[Info].left.map(_.message).map { info =>
        step copy (json = info.asJson)
      }
    }

  // Merges every record of the dataset, built with the incoming record as parameters, into that record
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // With no dataset chosen, records pass through unchanged.
    if (info.dataset.isEmpty) from
    else
      Observable.fromTask(
        UserDB.filterEnabled(Elixir.get[UserDB].getUserById(cxt.credentials.ownerId)).map {
          case Some(user) =>
            from.flatMap { doc =>
              val name   = Datasets.Name(info.dataset)
              val params = Datasets.Parameters(BsonToJson.wherePossible(doc))
              for {
                // The log message is written once per incoming record.
                _     <- Observable fromTask (cxt logT LogMessage.Info(s"Reading from dataset: ${info.dataset}"))
                dsdoc <- Elixir.get[Datasets].buildRecords(user, name, params)
              } yield doc ++ dsdoc
            }
          case None =>
            // Without an owner, an error is logged and no record is emitted.
            Observable
              .fromTask(cxt logT LogMessage.Error(s"Can't find User for OwnerId ${cxt.credentials.ownerId}"))
              .flatMap(_ => Observable.empty[ETLRecord])
        }
      ).flatten

  def availableDatasets(user: User): Task[List[SelectChoice]] =
    // Each dataset name is both the choice label and its value.
    Elixir.get[Datasets].getDatasets(user).map(_.map(n => SelectChoice(n.value, Json fromString n.value)))
}
