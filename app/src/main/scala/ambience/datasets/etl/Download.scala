/*
 * An ETL step that, for each incoming record, reads every stored dataset having a name, in
 * ascending name order, and keeps those whose name fully matches the configured pattern. Each kept
 * dataset yields a copy of the incoming record with that dataset's JSON under "bytes". build
 * decodes the step's JSON into Info and wraps run in a privilege check; buildPanel and savePanel
 * edit the same Info through a one-field panel.
 */
package ambience.datasets.etl

import scala.util.matching.Regex

import ambience.bson.BsonETL
import ambience.datasets.Collections
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.framework.DocumentManager2
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.{FindOptions, MongoDB}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.bson.BsonString
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model._

object Download extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("datasets.Download")

// Model

  final case class Info(datasetRegex: String = "")

// Run

  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]

  lazy val uniqueKey = "name"

  def run(cxt: Builder.Context)(info: Info): BsonFlow = {
    DatasetsCategory.privilegeCheckWrapper(cxt) { from =>
      val regex = new Regex(info.datasetRegex)
      from flatMap { doc =>
        val sort: Option[Bson] = Some(Sorts.ascending(uniqueKey))
        val options            = FindOptions(sorts = sort)
        Collections.datasets.findO(DocumentManager2.exists(uniqueKey), options) filter (keepDoc(regex)) map { ds =>
          // attach the whole dataset definition as JSON bytes
          val bytes = ds.toJson().getBytes("UTF-8")
          // One incoming record therefore fans out to as many records as datasets survive the
          // filter, or to none.
          doc updated ("bytes" -> BsonBinary(bytes))
        }
      }
    }
  }

  def keepDoc(regex: Regex)(doc: ETLRecord): Boolean = {
    BsonETL get (doc, uniqueKey) match {
      // Scala's matches needs the whole name to match: "sales.*" keeps "sales2" but not
      // "old-sales". A missing or non-string name is dropped.
      case Some(key: BsonString) => regex matches key.getValue
      case _ =>
        false
    }
  }

// Build

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json: Json = step.json
    json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))
  }

// Panel Builder

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json        = step.json
    // Undecodable step JSON falls back to an empty pattern so the panel still opens.
    val info        = json.as[Info].toOption getOrElse Info()
    val datasetName = PanelItem.text("datasetRegex", "Dataset Name", info.datasetRegex)
    Task(Panel(List(datasetName)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
    }

}
