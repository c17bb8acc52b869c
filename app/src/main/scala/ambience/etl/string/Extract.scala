/*
 * Defines an ETL step that copies the regex capture groups found in a string field into an output
 * field. buildPanel and savePanel move the step's Info settings between its JSON and an editing
 * panel. build decodes the same JSON and returns run as the record flow. run compiles the pattern
 * first; a bad pattern only logs a warning through cxt.logStart, and a good one goes to doRun,
 * which passes each record's field value through extract.
 */
package ambience
package etl
package string

import ambience.etl.{Builder, ETLStep, ETLStepType}
import scala.util.matching.Regex

import cats.implicits._
import com.alvator.arch.LoggingHelper2
import ambience.bson.BsonETL._
import etl.serverui.PanelBuilder
import etl.serverui.PanelItem
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonString}
import panel.Panel

object Extract extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("string.Extract")

  case class Info(
    field: String = "",
    output: String = "",
    regex: String = "",
    toarray: Boolean = false,
    separator: String = ""
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to a default Info, so the panel still opens, with empty fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val value = PanelItem.text("regex", "RegEx", info.regex)
    val separator = PanelItem.text("separator", "Output Separator", info.separator)
    val toArray = PanelItem.checkbox("toarray", "To Array", info.toarray)
    val output = PanelItem.text("output", "Output", info.output)
    Task(Panel(List(field, value, separator, toArray, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  import com.alvator.arch.LogMessage._

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    scala.util.Try(info.regex.r) match {
      case scala.util.Success(regex) => doRun(cxt, info, regex, from)
      case scala.util.Failure(err) =>
        cxt.logStart(from, Warn(s"Can't parse Regex ${info.regex} $err"))
    }

  def doRun(cxt: Builder.Context, info: Info, regex: Regex, from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // With no usable output name, the result overwrites the source field itself.
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)

    from mapEval (
      StringCategory.getString(cxt, info.field, { case (doc, fieldValue) =>
        val l = extract(regex, fieldValue)
        // either an array of the matched groups or a single joined string
        val result =
          if (info.toarray) BsonArray.fromIterable(l.map(BsonString(_)))
          else BsonString(l.mkString(info.separator))
        Task.now(doc.put(outField, result))
      })
    )
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A JSON decode failure becomes a BuildError through error(step).
    step.json.as[Info].bimap(error(step), info => run(cxt)(info))

  // all capture groups of all matches, skipping groups that did not participate
  def extract(regEx: Regex, fieldValue: String): List[String] =
    // Groups that took no part in a match are null and get filtered out. For example, "(a)|(b)" on
    // "b" gives List("b"). A regex with no groups always yields an empty list.
    regEx.findAllMatchIn(fieldValue).flatMap(_.subgroups.map(sub => sub)).toList.filter(Option(_).nonEmpty)
}
