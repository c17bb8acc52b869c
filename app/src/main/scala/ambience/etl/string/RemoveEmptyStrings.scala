/*
 * Removes the fields of each record whose names match a configured regex and whose value is the
 * empty BSON string. The step's settings are stored in the step JSON as Info: buildPanel shows
 * them as a text field, savePanel writes the panel results back into the step, and build decodes
 * them and hands them to run, which compiles the regex once and maps each record through
 * removeEmptyStrings.
 */
package ambience.etl.string

import ambience.etl._
import ambience.etl.nullops.NullCategory
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.{Failure, Success, Try}

object RemoveEmptyStrings extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("string.RemoveEmpty")

  val EmptyString : BsonString = BsonString("")

  case class Info(
                   fieldRegex : String = ".*"
                 )

  override def buildPanel(cxt: PanelBuilder.Context, step : ETLStep) : Task[Panel] = {
    // Missing or undecodable settings fall back to Info(), so the panel shows ".*".
    val info : Info = step.json.as[Info].toOption getOrElse Info()

    val field = PanelItem.text("fieldRegex", "Field RegEx", info.fieldRegex)

    Task {
      Panel(items = List(field))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    }

  def run(cxt: Builder.Context)(info : Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An invalid pattern does not fail the build; the flow is handed to logStart with a warning
    // instead of being mapped.
    Try (info.fieldRegex.r) match {
      case Success(regex) => from.map(removeEmptyStrings(_, regex))
      case Failure(err)   => cxt.logStart(from, LogMessage.Warn(s"Invalid RegEx: ${info.fieldRegex} $err"))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decoding failure becomes a BuildError through error, with no default Info as buildPanel
    // uses.
    step.json.as[Info].bimap(
      error(step, _),
      info => run(cxt)(info)(_)
    )
  }

  // Drops the fields matching the regex whose value is an empty string
  def removeEmptyStrings(
                          doc: Document,
                          regex: scala.util.matching.Regex
                        ): Document = {
    val fields = NullCategory.matchingFields(doc, regex)
    // Only an exact BSON "" counts, so a matched field holding " " or a non-string value is kept.
    val emptyFields = fields.filter(field => doc.get(field).contains(EmptyString))
    doc -- emptyFields
  }
}
