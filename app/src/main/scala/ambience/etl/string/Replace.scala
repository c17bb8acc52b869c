/*
 * Builds an ETL step that rewrites one string field of each record by replacing a literal keyword
 * with a replacement text. The settings live as JSON in the step: buildPanel shows them as three
 * text items, savePanel decodes the edited form back into the step, and build decodes them again
 * to make a flow over the record stream.
 */
package ambience.etl.string

import ambience.bson.circe.given
import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object Replace extends PanelBuilder with LoggingHelper2:
  val stepType = ETLStepType("string.Replace")

  // json data for configuration
  case class Info(
    field   : String = "",
    keyword : String = "",
    value   : String = "")

  // build panels for configuration
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Missing or undecodable JSON falls back to empty defaults, so the panel still opens.
    val info       = step.json.as[Info].toOption.getOrElse(Info())
    val panelItems = List(
      PanelItem.text("field"   , "Field"      , info.field),
      PanelItem.text("keyword" , "Original"   , info.keyword),
      PanelItem.text("value"   , "Replacement", info.value))

    Task( Panel(panelItems) )

  // save output from panels
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task:
    // A decoding failure becomes a Left with circe's message; on success the step's json is
    // replaced by the re-encoded Info.
    results.as[Info].bimap(
      err  => err.message,
      info => step.copy(json = info.asJson))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The same field name is read and written, so the result overwrites the original; "a-b-c" with
    // keyword "-" and value "+" becomes "a+b+c".
    from.mapEval( doc => StringCategory.getString(cxt, info.field)(
      { case (doc, str) => Task.now(BsonETL.put(doc, info.field, BsonString( str.replace(info.keyword, info.value) ))) })(doc))

  // build the ETL operation
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Unlike buildPanel, bad settings fail the build instead of defaulting; run(cxt)(info) is the
    // partially applied flow.
    step.json.as[Info].bimap(
      err  => error(step, err),
      info => run(cxt)(info))
