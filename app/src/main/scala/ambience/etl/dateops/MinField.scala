/*
 * Computes, for each record, the Min.min of two date fields and writes it into a destination
 * field. The panel shows the step's JSON decoded as Info, and saving stores the edited Info back
 * as that JSON. build decodes the same JSON and returns run with its context and Info already
 * applied, so it maps each record in the stream.
 */
package ambience.etl.dateops

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits.catsSyntaxEither
import com.alvator.arch.LogMessage
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

/** Finds minimum of two dates
  */
object MinField extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("date.MinField")

  case class Info(field1: String = "", field2: String = "", destField: String = "")

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // A step whose JSON fails to decode still opens, with empty text boxes instead of an error.
    val info        = step.json.as[Info].toOption.getOrElse(Info())
    val field1      = PanelItem.text("field1", "Date Field 1", info.field1)
    val field2      = PanelItem.text("field2", "Date Field 2", info.field2)
    val destination = PanelItem.text("destField", "Output Field", info.destField)
    Task(Panel(List(field1, field2, destination)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(error(step), info => run(cxt)(info))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // A blank destination skips the mapping, and logStart gets the stream and a warning instead.
    if (info.destField.isEmpty) cxt.logStart(from, LogMessage.Warn("Blank destination field name"))
    else
      from.map(doc => {
        val optResult = for {
          field1 <- DateUtil.fromDoc(doc, info.field1)
          field2 <- DateUtil.fromDoc(doc, info.field2)
        } yield {
          val min = Min.min(field1, field2)
          BsonETL.put(doc, info.destField, DateUtil.toBson(min))
        }

        // If either date lookup yields nothing, the record goes out unchanged.
        optResult.getOrElse(doc)
      })
}
