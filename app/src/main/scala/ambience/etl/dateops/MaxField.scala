/*
 * Defines a date ETL step that writes the later of two date fields in each record into a third
 * field, plus a panel for editing those three field names. buildPanel and savePanel move the
 * settings between the step's JSON and the panel as an Info value. build decodes the same JSON and
 * passes it to run, which maps the record stream.
 */
package ambience.etl.dateops

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Warn
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

/** Date Op to find the max of two date/time fields.
  */
object MaxField extends PanelBuilder {
  val stepType = ETLStepType("date.MaxField")

  case class Info(field1: String = "", field2: String = "", destField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json

    // If the JSON is missing or cannot be decoded, the names fall back to blanks, so the panel
    // still opens.
    val info = json.as[Info].toOption.getOrElse(Info())
    val field1 = PanelItem.text("field1", "Date Field 1", info.field1)
    val field2 = PanelItem.text("field2", "Date Field 2", info.field2)
    val destination = PanelItem.text("destField", "Output Field", info.destField)

    Task(Panel(List(field1, field2, destination)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info]
      .bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
  }

  /**
   * A decode failure is turned into a BuildError by error, so bad settings fail at build time
   * rather than once per record.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = step.json.as[Info]
    .bimap(
      err => error(step, err),
      info => (from: Observable[ETLRecord]) => run(cxt)(info)(from)
    )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // When no destination name is set, the stream is handed to cxt.logStart with a warning instead
    // of being mapped.
    if (info.destField.isEmpty) cxt.logStart(from, Warn("Blank destination field name"))
    else from.map { doc =>
      val optResult = for {
        field1 <- DateUtil.fromDoc(doc, info.field1)
        field2 <- DateUtil.fromDoc(doc, info.field2)
      } yield {
        val max = Max.max(field1, field2)
        BsonETL.put(doc, info.destField, DateUtil.toBson(max))
      }

      // If either DateUtil.fromDoc read yields nothing, the record is passed on unchanged.
      optResult.getOrElse(doc)
    }
}
