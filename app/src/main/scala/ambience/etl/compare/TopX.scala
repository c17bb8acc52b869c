/*
 * Selects the records whose configured field ranks highest and emits them in descending order. The
 * stream is folded through immutable TopX instances, where each + returns a new accumulator or the
 * same one, and the kept records are emitted only after the source completes. The companion
 * decodes the step's JSON into Info to build the flow and the settings panel, and encodes panel
 * results back into the step.
 */
package ambience.etl.compare

import ambience.bson.BsonETL
import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.ETLRecord
import cats.implicits._
import io.circe.generic.auto._
import io.circe._
import io.circe.syntax._
import monix.reactive._
import org.mongodb.scala.bson._
import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelBuilder
import monix.eval.Task
import ambience.panel.Panel
import ambience.etl.ETLStep
import com.alvator.bson._
import ambience.etl.serverui.PanelItem

// Keeps the records with the highest values of the field, sorted in descending order, at most info.x of them.
class TopX(info: TopX.Info, val results: Vector[TopX.Best]) {
  def +(doc: ETLRecord): TopX =
    BsonETL.get(doc, info.field) match {
      case Some(value) =>
        if (results.length < info.x) {
          new TopX(info, (results :+ TopX.Best(value, doc)).sortWith((a, b) => greaterThan(a, b)))
        } else {
          // Once full, the smallest kept value sits last, so a new value must beat it strictly and
          // a tie is dropped: with x 2 and kept values 9 and 5, a 5 is ignored while a 7 gives 9,
          // 7.
          val canAdd = results.lastOption.forall(last => greaterThan(value, last.value))
          if (canAdd) {
            new TopX(info, (results :+ TopX.Best(value, doc)).sortWith((a, b) => greaterThan(a, b)).take(info.x))
          } else {
            this
          }
        }
      // Records lacking the field leave the accumulator unchanged.
      case None => this
    }

  def greaterThan(a: TopX.Best, b: TopX.Best): Boolean = Ordering.compare(a.value, b.value) > 0

  def greaterThan(a: BsonValue, b: BsonValue): Boolean = Ordering.compare(a, b) > 0
}

object TopX extends PanelBuilder {
  val stepType = ETLStepType("compare.TopX")

  final case class Info(field: String = "", x: Int = 10)
  final case class Best(value: BsonValue, record: ETLRecord)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to the defaults, an empty field and a count of 10.
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text   ("field", "Field", info.field)
    val x     = PanelItem.integer("x",     "Count", info.x)

    Task(Panel(List(field, x)))
  }

  def savePanel(
    cxt:     PanelBuilder.Context,
    step:    ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(error(step, _), info => run(info))
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // A zero count emits nothing, while an empty field passes every record through unchanged.
    if (info.x == 0) {
      Observable.empty
    } else if (info.field.nonEmpty) {
      from
        .foldLeft(new TopX(info, Vector.empty)) { case (top, doc) => top + doc }
        .flatMap(x => Observable.fromIterable(x.results.map(_.record)))
    } else {
      from
    }
  }
}
