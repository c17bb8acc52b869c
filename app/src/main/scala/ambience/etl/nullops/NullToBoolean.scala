/*
 * Swaps a null in one configured field of each streamed record for a fixed boolean. The step keeps
 * its settings as JSON in the shape of Info: buildPanel fills a form from them, savePanel decodes
 * the submitted form back into the step, and build decodes them again into a flow.
 */
package ambience.etl.nullops

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonNull
import org.mongodb.scala.bson.BsonBoolean

object NullToBoolean extends PanelBuilder with LoggingHelper2:
  val stepType: ETLStepType = ETLStepType("null.ToBoolean")

  case class Info(field: String = "", value: Boolean = false)

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] =
    // Missing or unreadable settings fall back to Info(), so the form still opens with an empty
    // field and false.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val value = PanelItem.checkbox("value", "True/False", info.value)
    Task(Panel(field :: value :: Nil))

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decoding failure becomes Left holding the circe message, and the step is left unsaved.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  // Replaces a null value in the configured field with the configured boolean.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for doc <- from
    yield doc.get[BsonNull](info.field) match
      case Some(value) => BsonETL.put(doc, info.field, BsonBoolean(info.value))
      case None => doc

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decoding failures go through error(step), and run with only its settings applied becomes the
    // flow.
    step.json.as[Info].bimap(error(step), info => run(info))
