/*
 * Filters ETL records by comparing one string field against a configured value, with the
 * comparison left to subclasses through test. The step's JSON holds an Info (field name and
 * value); buildPanel shows it as two text inputs, savePanel stores the edited inputs back, and
 * build decodes it into a run filter.
 */
package ambience
package etl
package string

import ambience.bson.BsonETL
import io.circe._
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive._
import org.bson._
import panel.Panel
import serverui._

abstract class AbstractStringFilter
extends PanelBuilder
with com.alvator.arch.LoggingHelper2 {
  case class Info(field: String = "", value: String = "")

  val valueLabel: String

  // Abstract
  def test (info: Info) (fieldValue: String): Boolean

  override def buildPanel (cxt: PanelBuilder.Context, step: ETLStep) = {
    val json = step.json
    // Missing or undecodable JSON falls back to empty field and value, so the panel still opens.
    val info = json.as[Info].toOption getOrElse Info()
    val field = PanelItem.text ("field", "Field", info.field)
    val value = PanelItem.text ("value", valueLabel, info.value)

    Task (Panel (List (field, value)))
  }

  def savePanel (cxt: PanelBuilder.Context, step: ETLStep, results: Json) =
    Task (
      results.as[Info].left.map (_.message).map {
        info => step.copy (json = info.asJson)
      }
    )

  def run (info: Info) (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val fn = test (info) _

    from filter {
      doc =>
        // Records lacking the field, or holding a non-string value such as a number, are dropped.
        BsonETL.get (doc, info.field) match {
          case Some (v: BsonString) => fn (v.getValue)

          case _ => false
        }
    }
  }

  def build (cxt: Builder.Context, step: ETLStep) =
    step.json.as[Info].left.map (error (step)).right.map (run)
}
