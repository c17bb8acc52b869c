/*
 * Splits one string field of each record into a BSON array of pieces, with a settings panel for
 * the field, separator and output names. buildPanel shows the stored Info, savePanel writes edited
 * values back into the step's JSON, and build decodes that JSON into the flow that run applies per
 * record.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import BsonETL._
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.string.StringCategory._
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import io.circe.syntax._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonString}
import cats.implicits._
import io.circe.generic.auto._

object Split extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("string.Split")

  case class Info(field: String = "", output: String = "", separator: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A step whose JSON does not decode still opens, showing empty fields instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val separator = PanelItem.text("separator", "Separator", info.separator)
    val output = PanelItem.text("output", "Output", info.output)

    Task(Panel(List(field, separator, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task{
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Context)
         (info: Info)
         (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.mapEval(doc =>
      StringCategory.getString(cxt, info.field) { (doc, s) =>
        // With no usable output name the array replaces the source field itself.
        val outField = Util.safeFieldName(info.output).getOrElse(info.field)
        // Java's split reads the separator as a regex and drops trailing empty pieces, so "a,b,"
        // with "," gives ["a","b"].
        val vs = s.split(getSeparator(info.separator)).map(BsonString.apply).toList
        Task.now(doc.put(outField, BsonArray.fromIterable(vs)))
      } (doc)
    )
  }

  // Turns the visible control-picture symbols into the whitespace characters they stand for
  def getSeparator(sep: String): String = {
    sep.
      replace("\u2409", "\t").
      replace("\u240a", "\n").
      replace("\u240d", "\r").
      replace("\u2423", " ")
  }

  /**
   * A JSON decode failure becomes a BuildError instead of a flow.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)
    )
}
