/*
 * Selects, from a stream of ETL records, the ones with the smallest values of a configured field,
 * and provides a settings panel for that field and count. The panel methods read and write the
 * step's JSON as Info. build decodes the same JSON into a flow that folds every record into an
 * immutable BottomX accumulator, keeping at most x entries sorted ascending, and emits the kept
 * records once the input completes.
 */
package ambience.etl.compare

import ambience.bson.BsonETL
import ambience.etl
import ambience.etl.BsonFlow
import ambience.etl.Builder.Context
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits._
import com.alvator.bson.Ordering
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonValue

/** ETL step for finding the Documents that contain the bottom X most value of a field. */
object BottomX extends PanelBuilder {
  import io.circe.generic.auto._
  import PanelItem._

  val stepType =
    ETLStepType("compare.BottomX")

  final case class Info(field: String = "", x: Int = 10)
  final case class Best(value: BsonValue, record: ETLRecord)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, the panel shows the defaults: an empty field and a count
    // of 10.
    val info = step.json.as[Info].toOption getOrElse Info()
    val field = text("field", "Field", info.field)
    val x = integer("x", "Count", info.x)

    Task(Panel(field :: x :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    def update(info: Info) =
      step.copy(json = info.asJson)

    results.as[Info].bimap(_.message, update)
  }

  def build(cxt: Context, step: ETLStep): Either[etl.BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), run)

  def run(info: Info)(from: Observable[ETLRecord]) =
    if (info.x == 0)
      Observable.empty
    else if (info.field.nonEmpty)
      // Nothing is emitted until the upstream completes, because foldLeft produces only the final
      // accumulator.
      from
        .foldLeft(new BottomX(info, Vector.empty))(_ + _)
        .flatMap(top => Observable.fromIterable(top.results.map(_.record)))
    else
      // With no field set, records pass through unchanged.
      from
}

/** Keeps the records with the lowest values of the field, sorted ascending, at most info.x of them. */
class BottomX(info: BottomX.Info, val results: Vector[BottomX.Best]) {
  import BottomX.Best

  def +(doc: ETLRecord): BottomX =
    BsonETL.get(doc, info.field) match {
      case Some(value) =>
        if (results.length < info.x)
          new BottomX(info, (results :+ Best(value, doc)).sortWith(lessThan))
        else {
          new BottomX(info, (results :+ Best(value, doc)).sortWith(lessThan).take(info.x))
          // Once full, a value must be strictly below the largest kept one. For example, with x=2
          // and kept values 3 and 5, the value 5 is dropped, while 4 leaves 3 and 4.
          val canAdd = results.lastOption.forall(last => lessThan(value, last.value))
          if (canAdd)
            new BottomX(info, (results :+ Best(value, doc)).sortWith(lessThan).take(info.x))
          else
            this
        }
      // Records lacking the field are never counted.
      case None =>
        this
    }

  def lessThan(a: Best, b: Best): Boolean =
    Ordering.compare(a.value, b.value) < 0

  def lessThan(a: BsonValue, b: BsonValue): Boolean =
    Ordering.compare(a, b) < 0
}
