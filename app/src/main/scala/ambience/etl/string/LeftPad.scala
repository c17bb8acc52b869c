/*
 * Left-pads a string field of each ETL record to a fixed length, and provides the settings panel
 * for the step. Settings live as JSON in the step: buildPanel decodes them into three inputs,
 * savePanel encodes submitted values back, and build decodes them to hand run the record stream.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object LeftPad extends PanelBuilder with LoggingHelper2:

  override val stepType: ETLStepType = ETLStepType("string.LeftPad")

  case class Info(field: String = "", length: Int = 0, prefix: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Missing or undecodable settings fall back to empty defaults rather than failing the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val length = PanelItem.integer("length", "Length", info.length)
    val prefix = PanelItem.text("prefix", "Prefix", info.prefix)
    Task(Panel(List(field, length, prefix)))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results
      .as[Info]
      .bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty prefix falls back to a single space.
    val prefix = if (info.prefix.isEmpty()) " " else info.prefix
    val prefixStr = prefix * info.length
    from.mapEval { doc =>
      StringCategory.getString(cxt, info.field, { case (d, s) =>
        if (s.length < info.length) {
          // With length 5, prefix "0" and value "42": prefixStr is "00000", so takeRight(5) of
          // "0000042" gives "00042".
          val result = (prefixStr + s).takeRight(info.length)
          Task.now(BsonETL.put(d, info.field, BsonString(result)))
        } else {
          // Values already at or beyond the length are left as they are, not truncated.
          Task.now(d)
        }
      }, doc)
    }

  /**
   * A decode failure becomes a BuildError through error(step).
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = step
    .json
    .as[Info]
    .bimap(error(step), run(cxt))
