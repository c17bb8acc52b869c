/*
 * Defines an ETL step that finds where one string occurs inside a record's string field and stores
 * that index as a 32-bit integer. The step's settings are edited through a panel and saved back as
 * the step's JSON. Building the step decodes that JSON and returns run as the record flow.
 */
package ambience.etl.string

import cats.implicits._
import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonInt32

object IndexOf extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("string.IndexOf")

  case class Info(
    field : String = "",
    output: String = "",
    value : String = ""
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, the panel opens with empty defaults instead of failing.
    val info   = step.json.as[Info].toOption.getOrElse(Info())
    val field  = PanelItem.text("field", "Field", info.field)
    val value  = PanelItem.text("value", "Value", info.value)
    val output = PanelItem.text("output", "Output", info.output)
    Task(Panel(List(field, value, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  // Writes the position of value within field (or -1) to output, falling back to field itself.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // When safeFieldName yields no name, the index overwrites the source field.
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)
    from.mapEval { doc =>
      StringCategory.getString(cxt)(info.field, (doc: Document, s: String) => Task.now {
        // For example, s = "hello" and value "l" gives 2, and an empty value gives 0.
        BsonETL.put(doc, outField, BsonInt32(s.indexOf(info.value)))
      })(doc)
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError through error(step).
    step.json.as[Info].bimap(
      error(step),
      info => run(cxt)(info)
    )
  }
}
