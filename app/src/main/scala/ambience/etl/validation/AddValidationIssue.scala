/*
 * Defines an ETL validation step configured by a field name and a message template, with an
 * editing panel that loads and saves that configuration as the step's JSON. At build time the
 * configuration is decoded and each record passes through run: a false boolean in the field marks
 * the record invalid with the message filled from the record's own fields. True values pass
 * unchanged, while other values and missing fields are only logged.
 */
package ambience
package etl
package validation

import ambience.bson.BsonETL
import serverui.{PanelBuilder, PanelItem}

import cats.implicits._
import com.alvator.mongodb.BsonUtils
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBoolean

object AddValidationIssue extends PanelBuilder {
  val stepType = ETLStepType("validation.AddValidationIssue")

  case class Info(field: String = "", message: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[ambience.panel.Panel] = {
    // Undecodable step JSON falls back to blank fields, so the panel still opens.
    val info = step.json.as[Info].toOption getOrElse Info()
    val field = PanelItem.text("field", "IsValid Field", info.field)
    val msg = PanelItem.text("message", "Message", info.message)

    Task{
      ambience.panel.Panel(List(field, msg))
    }
  }

  override def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: io.circe.Json
  ): Task[Either[String, ETLStep]] = Task{
    // A decode failure returns the decoder's message; success stores the re-encoded Info as the
    // step's JSON.
    results.as[Info].
      leftMap(_.message).
      map(info => step.copy(json = info.asJson))
  }

  override def build(
    cxt: Builder.Context,
    step: ETLStep
  ): Either[BuildError, BsonFlow] = {
    // Decode failures become a BuildError through error(step).
    step.json.as[Info].
      leftMap(error(step)).
      map(run(cxt))
  }

  // Records whose boolean field is false are marked invalid with the templated message
  def run(
    cxt: Builder.Context
  )(info: Info)(
    from: Observable[ETLRecord]
  ): Observable[ETLRecord] = {
    val template = com.alvator.arch.param.Template(info.message)

    from mapEval { doc =>
      BsonETL.get(doc, info.field) match {
        case Some(b: BsonBoolean) =>
          if (!b.getValue) {
            val msg = template.substitute(lookup(doc))
            Task.now(ValidationCategory.invalid(doc, msg))
          }
          else Task.now(doc)

        // Non-boolean values leave the record unmarked.
        case Some(x) =>
          cxt.logRecord(
            doc,
            com.alvator.arch.LogMessage.Debug(
              s"Expected boolean in ${info.field}, got: $x"
            )
          )

        case None =>
          cxt.logRecord(
            doc,
            com.alvator.arch.LogMessage.Debug(s"Field ${info.field} not found")
          )
      }
    }
  }

  /**
   * Template placeholders are looked up as record fields; an absent field yields None.
   */
  def lookup(doc: ETLRecord): String => Option[String] =
    s => BsonETL.get(doc, s).map(BsonUtils.asString)
}
