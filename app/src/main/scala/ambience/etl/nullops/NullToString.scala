/*
 * Defines an ETL step that writes a configured string into one configured field when that field
 * holds a BSON null. The panel shows two text inputs filled from the step's JSON, and savePanel
 * stores the submitted values back as that JSON. build decodes the same JSON into a flow that maps
 * each record through run.
 */
package ambience
package etl
package nullops

import ambience.bson.BsonETL
import serverui._
import panel._

import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonNull
import org.mongodb.scala.bson.BsonString

object NullToString extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("null.ToString")

  case class Info(field: String = "", value: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import PanelItem._
    // Missing or undecodable JSON falls back to an empty field and value instead of failing the
    // panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = text("field", "Field", info.field)
    val value = text("value", "Value", info.value)

    Task(Panel(field :: value :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[String Either ETLStep] = Task {
    results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  // Only fields holding a BSON null are replaced by the configured string.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.map { doc =>
      doc.get[BsonNull](info.field) match {
        case None => doc
        // For example, with field "x" and value "n/a", a record where x is null comes out with x
        // set to the string "n/a".
        case Some(value) => BsonETL.put(doc, info.field, BsonString(info.value))
      }
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A bad configuration becomes a BuildError here, before any record flows.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(info)
    )
  }
}
