/*
 * Reads a string field from each record, takes the text between a start marker and the next end
 * marker, and writes it back into that same field. The field and markers are kept as JSON on the
 * ETLStep: buildPanel shows them for editing, savePanel decodes the panel results into the step,
 * and build decodes them into the flow that run applies.
 */
package ambience.etl.string
import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object ExtractFromMarkers extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("string.ExtractFromMarkers")

  case class Info(field: String = "",
                  start: String = "",
                  end: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable settings fall back to empty strings so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val start = PanelItem.text("start", "Start Marker", info.start)
    val end = PanelItem.text("end", "End Marker", info.end)
    Task(Panel(List(field, start, end)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.mapEval { doc =>
    StringCategory.getString(cxt, info.field) {
      // The extracted text overwrites the source field rather than adding a new one.
      case (bson2, s) => Task.now(BsonETL.put(bson2, info.field, BsonString(extract(info, s))))
    } (doc)
  }

  // Returns the text between the start marker and the following end marker, or "" if either is missing
  def extract(info: Info, s: String): String = {
    val startIdx = s.indexOf(info.start)
    // The end search begins after the start marker: for "a[b]c" with "[" and "]", startIdx is 1,
    // endIdx is 3, and the result is "b".
    val endIdx = if (startIdx >= 0) s.indexOf(info.end, startIdx + info.start.length) else -1
    if (startIdx >= 0 && endIdx >= 0)
      s.substring(startIdx+info.start.length, endIdx)
    else ""
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json: io.circe.Json = step.json
    // A decode failure becomes a BuildError; on success the flow is run with the input Observable
    // still to be supplied.
    json.as[Info].bimap(err => error(step, err), info => run(cxt)(info)(_))
  }
}
