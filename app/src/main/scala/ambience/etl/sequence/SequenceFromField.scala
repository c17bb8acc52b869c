/*
 * Defines an ETL step that expands each record into a numbered series, plus a settings panel for
 * its limit field, sequence field and zero-based flag. The step's JSON is decoded into Info both
 * to build the flow and to fill the panel. savePanel encodes the edited Info back into the step.
 */
package ambience
package etl
package sequence

import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.syntax._
import ambience.panel.Panel
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

import ambience.bson.BsonETL._
import ambience.etl.serverui.{PanelBuilder, PanelItem}

object SequenceFromField extends PanelBuilder with LoggingHelper2 {

  final case class Info(limit:String = "", field:String = "seq", zeroBased:Boolean = false)

  val stepType:ETLStepType = ETLStepType("sequence.FromField")
  def build(cxt:Builder.Context, step:ETLStep):Either[BuildError, BsonFlow] = {
    import io.circe.generic.auto._
    // A decode failure becomes a BuildError through error(step). On success, run(info) becomes the
    // flow.
    step.json.as[Info].bimap(error(step), run)
  }

  import io.circe.generic.auto._
  def buildPanel(cxt:PanelBuilder.Context, step:ETLStep):Task[Panel] = {
    // Malformed step JSON falls back to the defaults, so the panel still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val limitName = PanelItem.text(
      "limit", "Limit Field", info.limit
    )
    val fieldName = PanelItem.text(
      "field", "Sequence Field", info.field
    )
    val zeroBased = PanelItem.checkbox(
      "zeroBased","Zero-based",info.zeroBased
    )
    Task(Panel(List(limitName,fieldName,zeroBased)))
  }

  def savePanel(cxt:PanelBuilder.Context, step:ETLStep, results:Json)
  : Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message, info => step.copy(json = info.asJson)
    )
  }

  // Emits one copy of each record per sequence number, up to the number held in the limit field;
  // records without a numeric limit field are dropped.
  def run(info:Info)(from:Observable[ETLRecord]):Observable[ETLRecord] =
    // A blank limit or sequence field disables the step.
    if (info.limit.nonEmpty && info.field.nonEmpty) from.flatMap { doc =>
      doc.get[BsonNumber](info.limit).map { limit =>
        if (info.zeroBased)
          // A limit of 3 yields 0, 1 and 2. A limit of zero or below yields no records.
          Observable.fromIterable(0 until limit.intValue).map { i =>
            doc.put(info.field, BsonInt32(i))
          }
        else
          // A limit of 3 yields 1, 2 and 3.
          Observable.fromIterable(1 to limit.intValue).map { i =>
            doc.put(info.field, BsonInt32(i))
          }
      } getOrElse Observable.empty[ETLRecord]
    } else
      // Records pass through unchanged.
      from
}
