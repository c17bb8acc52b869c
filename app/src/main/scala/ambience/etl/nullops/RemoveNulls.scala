/*
 * Removes fields whose value is BSON null from each record, but only among field names chosen by a
 * regular expression. Settings are kept as Info in the step's JSON. The panel methods edit them,
 * and build decodes them into a flow that calls run.
 */
package ambience.etl.nullops

import scala.util.{Failure, Success, Try}
import scala.util.matching.Regex
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.panel.Panel

object RemoveNulls extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("null.RemoveNulls")

  case class Info(fieldRegex: String = ".*")

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed settings still open the panel, showing the default expression.
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("fieldRegex", "Field RegEx", info.fieldRegex)
    Task(Panel(List(field)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes Left with circe's message; otherwise only the step's JSON
      // changes.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: ambience.etl.Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The pattern is compiled once per flow rather than per record; an invalid pattern is logged
    // as a warning instead of failing the build.
    Try(info.fieldRegex.r) match {
      case Success(regex) =>
        from.map(doc => removeNulls(doc, regex))
      case Failure(err) =>
        cxt.logStart(from, LogMessage.Warn(s"Invalid RegEx: ${info.fieldRegex} $err"))
    }

  def build(cxt: ambience.etl.Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Unlike buildPanel, bad JSON here is reported as a BuildError rather than defaulted.
    step.json.as[Info].bimap(err => error(step, err), info => (from: Observable[ETLRecord]) => run(cxt)(info)(from))

  def removeNulls(doc: Document, regex: Regex): Document = {
    val fields     = NullCategory.matchingFields(doc, regex)
    // exists skips names with no value, so only fields that are present and null are dropped.
    val nullFields = fields.filter(field => doc.get(field).exists(_.isNull))
    doc -- nullFields
  }
}
