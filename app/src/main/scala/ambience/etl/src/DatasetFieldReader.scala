/*
 * Defines an ETL source step that enriches each incoming record with records built from a dataset
 * whose name is read from a configured field of that record. Settings are decoded by deep-merging
 * the step's JSON over a default Info, both when building the step and when rendering or saving
 * its one-field panel. The built step looks up the owner user once, then streams a dataset read
 * per record.
 */
package ambience
package etl.src

import api._
import etl._, Builder.Context
import etl.serverui.{PanelBuilder, PanelItem}
import module.UserDB

import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2, LogMessage}
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

object DatasetFieldReader extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("src.DatasetFieldReader")

  final case class Info(
    datasetField: String = ""
  )

  val InfoJson = Info().asJson

  def build(cxt: Context, step: ETLStep) = {
    // Defaults go first so keys in the step JSON override them, letting a step without
    // datasetField still decode.
    val json = InfoJson deepMerge step.json

    // On success the step is run partially applied, awaiting its input stream.
    json.as[Info].bimap(err => error(step, err), info => run(cxt)(info) _)
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) = {
    val json = InfoJson deepMerge step.json
    // Decode errors fall back to defaults so the panel still renders.
    val info = json.as[Info].toOption getOrElse { Info() }
    val datasetField = PanelItem.text(
      "datasetField", "Dataset Field", info.datasetField)

    Task.now { ambience.panel.Panel(datasetField :: Nil) }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) =
    Task {
      val json = InfoJson deepMerge results

      // The saved step JSON holds only the Info fields.
      json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  /** Merges each record with the records of the dataset named in its `datasetField`. */
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // An empty field name passes records through unchanged.
    if (info.datasetField.isEmpty) { from }
    else {
      // Memoized so this message is logged at most once, however many records lack the field.
      val notFound = cxt.logT(LogMessage.Info(s"No dataset field ${info.datasetField}")).memoize

      val task = UserDB.filterEnabled(Elixir.get[UserDB].getUserById(cxt.credentials.ownerId)) map {
        case Some(user) =>
          from.flatMap { doc =>
            doc.get[BsonString](info.datasetField) match {
              case Some(value) =>
                val dsName = value.getValue
                val name = api.Datasets.Name(dsName)
                val params = api.Datasets.Parameters(etl.BsonToJson wherePossible doc)
                Observable.fromTask(cxt.logT(LogMessage.Info(s"Reading from dataset: $dsName"))).flatMap { _ =>
                  Elixir.get[Datasets].buildRecords(user, name, params) map { dsdoc =>
                    // Each dataset record gives one combined output, so three dataset records turn
                    // one source record into three; an empty dataset drops it.
                    doc ++ dsdoc
                  } map { ret =>
                    ret
                  }
                }
              case None =>
                Observable.fromTask(notFound.map(_ => doc))
            }
          }
        // With no user, an error is logged and no records are emitted.
        case None       =>
          Observable.fromTask(cxt.logT(
            LogMessage.Error(s"Can't find User for OwnerId ${cxt.credentials.ownerId}"))).flatMap { _ =>
            Observable.empty[ETLRecord] map { ret =>
              ret
            }
          }
      }

      Observable.fromTask(task).flatten
    }
  }
}
