/*
 * A validation step that checks one field of each record against a regular expression. build
 * decodes Info from the step's JSON, and run compiles the pattern once for the whole stream before
 * mapping records through it. The panel edits the same two settings.
 */
package ambience.etl.validation

import java.util.regex.Pattern

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

/** Marks records whose string field does not wholly match the regular expression; a missing or non-string value is invalid too. */
object StringRegExp extends PanelBuilder {
  val stepType = ETLStepType("validation.StringRegExp")

  case class Info(field: String = "", regex: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "String Field", info.field)
    val regex = PanelItem.text("regex", "Regular Expression", info.regex)
    Task(Panel(List(field, regex)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step, _), info => run(info))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Compiled once per stream when run is called; Pattern.compile throws on an expression it
    // cannot parse.
    val pattern = Pattern.compile(info.regex)
    from.map { doc =>
      BsonETL.get(doc, info.field) match {
        case Some(s: BsonString) =>
          // matches() needs the whole string to match: with [0-9]+, "123" passes but "a123" is
          // marked invalid.
          if (pattern.matcher(s.getValue).matches()) doc
          else ValidationCategory.invalid(doc, Messages.stringRegExp(doc, info.field, info.regex, Some(s.getValue)))
        case _ =>
          // The message gets None when the value is absent or not a string, and Some of the text
          // when the text fails the match.
          ValidationCategory.invalid(doc, Messages.stringRegExp(doc, info.field, info.regex, None))
      }
    }
  }
}
