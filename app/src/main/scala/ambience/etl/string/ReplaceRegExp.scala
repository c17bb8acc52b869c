/*
 * Defines an ETL step that rewrites one string field of each record by regex substitution.
 * buildPanel and savePanel move the step's Info (field, regex, replacement) between its stored
 * JSON and a three-field editor panel; build decodes the same JSON and passes it to run, which
 * maps every record through the substitution.
 */
package ambience
package etl
package string

import scala.util.Try
import scala.util.matching.Regex

import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.ext.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

import ambience.bson.BsonETL
import ambience.etl.BsonFlow.Op
import ambience.etl.serverui.PanelItem._
import ambience.etl.serverui._
import ambience.panel._

object ReplaceRegExp extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("string.ReplaceRegExp")

  case class Info(field: String = "", regex: String = "", value: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable or absent step JSON falls back to an empty form instead of failing the panel.
    val info    = step.json.as[Info].toOption.getOrElse(Info())
    val field   = text("field", "Field", info.field)
    val keyword = text("regex", "RegEx", info.regex)
    val value   = text("value", "Value", info.value)
    Task(Panel(List(field, keyword, value)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes its message on the Left; a valid form replaces the step's JSON.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // An invalid pattern leaves every record unchanged and only logged
    val regexOpt = Try(new Regex(info.regex)).toOption

    val op: Op = doc =>
      (BsonETL.get(doc, info.field), regexOpt) match {
        case (Some(value: BsonString), Some(regex)) =>
          // The replacement may refer to groups as $1; e.g. regex \d+ with value # turns a1b22
          // into a#b#.
          val result = BsonString(regex.replaceAllIn(value.getValue, info.value))
          Task.now(BsonETL.put(doc, info.field, result))
        case (Some(value), _) =>
          cxt.logRecord(doc, LogMessage.Debug(s"${info.field} contains $value. A string is expected"))
        case (None, _) =>
          cxt.logRecord(doc, LogMessage.Debug(s"${info.field} does not exist"))
      }

    from mapEval op
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), run(cxt))
}
