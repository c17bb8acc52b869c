/*
 * Adds an ETL step that writes the number of days between two string-valued date fields into an
 * output field. The panel methods move the step's JSON settings in and out of Info: buildPanel
 * shows them as three text items, and savePanel decodes the submitted results back into the step.
 * build decodes the same JSON and, if that succeeds, hands back run with those settings as the
 * record-stream transform.
 */
package ambience.etl.dateops

import ambience.bson.BsonETL
import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.BsonInt32

import java.time.LocalDate

/// Places the difference between two date fields into a new field
object DateDiffField extends PanelBuilder {
  override val stepType: ETLStepType = ETLStepType("date.DateDiffField")

  case class Info(date1Field: String = "", date2Field: String = "", outputField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, empty settings are used so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val date1Field = PanelItem.text("date1Field", "Start Date Field", info.date1Field)
    val date2Field = PanelItem.text("date2Field", "End Date Field", info.date2Field)
    val outputField = PanelItem.text("outputField", "Output Field", info.outputField)
    Task { Panel(List(date1Field, date2Field, outputField)) }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
    : Task[Either[String, ETLStep]]
  = {
    Task { results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)) }
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError; success gives run(info), which still awaits the
    // record stream.
    step.json.as[Info].bimap(err => error(step, err), info => run(info)(_))
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    import info._
    // If any of the three field names is blank, records pass through untouched.
    if (date1Field.isEmpty || date2Field.isEmpty || outputField.isEmpty) from else {
      from.map { doc =>
        val optD1D2 =
          for {
            d1 <- extractDate(doc, date1Field)
            d2 <- extractDate(doc, date2Field)
          } yield (d1, d2)
        optD1D2 match {
          case Some((d1, d2)) =>
            // The result is end minus start in epoch days, so epoch days 100 and 130 give 30, and
            // an end before the start gives a negative number.
            BsonETL.put(doc, outputField, BsonInt32(d2.toEpochDay.toInt - d1.toEpochDay().toInt))
          // A record whose date field is missing, not a string, or not parseable is passed on
          // unchanged.
          case None => doc
        }
      }
    }
  }

  def extractDate(doc: ETLRecord, field: String): Option[LocalDate] = {
    BsonETL.get(doc, field) match {
      case Some(date: BsonString) => DateUtil.maybeParse(date.getValue)
      case _ => None
    }
  }
}
