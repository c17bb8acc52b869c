/*
 * Swaps a null in one named record field for a fixed integer. The field name and integer are kept
 * as Info in the step's JSON. That JSON is edited through a two-item panel, stored back by
 * savePanel, and decoded by build into a flow that runs each record through run.
 */
package ambience
package etl
package nullops

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonNull
import org.mongodb.scala.bson.BsonInt32

object NullToInt extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("null.ToInt")
  override def buildPanel(
    cxt: PanelBuilder.Context,
    step: ETLStep): Task[Panel] = {
    import PanelItem.*
    // Undecodable JSON falls back to an empty field and 0, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = text("field", "Field", info.field)
    val value = integer("value", "Value", info.value)
    Task(Panel(List(field, value)))
  }
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      import cats.implicits.*
      // A decode failure becomes its message on Left; otherwise the step's json is replaced by the
      // re-encoded Info.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  case class Info(field: String = "", value: Int = 0)

  // Replaces a null value in the configured field with the configured integer
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from map { doc =>
      doc.get[BsonNull](info.field) match {
        case Some(_) => BsonETL.put(doc, info.field, BsonInt32(info.value))
        // Records whose field yields no BsonNull pass through unchanged.
        case None => doc
      }
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    import cats.implicits.*
    // Unlike buildPanel, bad JSON here is not defaulted but reported as a build error.
    step.json.as[Info].bimap(err => error(step, err), info => (from: Observable[ETLRecord]) => run(info)(from))
  }
}
