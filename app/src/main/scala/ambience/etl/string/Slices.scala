/*
 * Defines an ETL step that cuts the text of one field in each record into fixed-width pieces and
 * stores each named piece as a string field. The panel methods turn the step's stored JSON into a
 * form with a repeatable name and width group, then decode the submitted form back into that JSON.
 * build decodes the same Info and returns run, which sends each record's text through slice.
 */
package ambience
package etl
package string

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object Slices extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("string.Slices")

  final case class Info(field: String = "", columns: List[Column] = Nil)

  final case class Column(name: String = "", width: Int = 1)

  override def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] = {
    // JSON that is missing or fails to decode falls back to an empty Info, so the form still
    // opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val name = PanelItem.text("name", "Name", "")
    val width = PanelItem.integer("width", "Width", 1)
    val blank = Panel(List(name, width))
    val multiPanel = PanelItem.multi("columns", "", blank, info.columns.map(_.asJson))
    Task(Panel(List(field, multiPanel)))
  }

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  final case class DocState(doc: ETLRecord, text: String)

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(doc => StringCategory.getString(cxt, info.field, (doc, str) => Task.now(slice(doc, str, info.columns)))(doc))

  // Cuts consecutive fixed-width pieces off the text; columns without a name are skipped.
  def slice(doc: ETLRecord, input: String, cols: List[Column]): ETLRecord =
    cols.foldLeft(DocState(doc, input)) { (state, col) =>
      // splitAt never fails: with "ABCDE" and widths 2 then 5, the values are "AB" then "CDE"; a
      // zero or negative width gives an empty value and keeps the text.
      val (value, remainder) = state.text.splitAt(col.width)
      if (col.name.isEmpty) DocState(state.doc, remainder) else DocState(BsonETL.put(state.doc, col.name, BsonString(value)), remainder)
    }.doc

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure is passed to error, so it surfaces at build time rather than per record.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))
}
