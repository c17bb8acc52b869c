/*
 * Defines an ETL step that replaces a string field's HTML with the plain text Jsoup extracts,
 * writing it to an output field. The panel methods save and load the step's Info settings as JSON,
 * and build decodes the same settings into a flow applied to each record.
 */
package ambience
package etl
package string

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.jsoup.Jsoup
import org.mongodb.scala.bson.BsonString

import scala.util.{Failure, Success, Try}

object ExtractFromHTML extends PanelBuilder {
  case class Info(
    field: String = "",
    output: String = ""
  )

  val stepType: ETLStepType = ETLStepType("string.ExtractFromHTML")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Stored JSON that fails to decode falls back to blank settings, so the panel still renders.
    val info = step.json.as[Info].toOption getOrElse Info()

    val field = PanelItem.text(id = "field", label = "HTML Field", value = info.field)
    val output = PanelItem.text(id = "output", label = "Output", value = info.output)

    Task(Panel(List(field, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task(
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Without a valid output field name, the extracted text replaces the source field
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)

    from.mapEval { doc =>
      StringCategory.getString(cxt, info.field)({ case (doc, value) =>
        extractFromHTML(cxt, value).map { v =>
          BsonETL.put(doc, outField, BsonString(v))
        }
      }, doc)
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a BuildError; success yields the record-mapping flow.
    step.json.as[Info].bimap(error(step), info => run(cxt)(info)(_))

  /**
   * Parser exceptions are caught and logged at debug level, and an empty string is returned
   * instead, so one bad value does not fail the stream.
   */
  def extractFromHTML(cxt: Builder.Context, s: String): Task[String] = Try {
    Jsoup.parse(s).text
  } match {
    case Success(value) =>
      Task.now(value)

    case Failure(err) =>
      cxt.logT(LogMessage.Debug("Parse failed: " + err)) as ""
  }

}
