/*
 * A flow step that reads an i18n category and a language from each record, loads that pair's
 * translations through the I18N API and rewrites the matching string values. build decodes the
 * step's JSON settings into Info and hands them to run, which maps each record through substitute,
 * so translations are loaded once per record. The panel methods read and write the same three Info
 * fields as the step's JSON.
 */
package ambience.etl.structure

import ambience.api.I18NAPI
import ambience.bson.BsonETL
import ambience.bson.BsonETL.getString
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonString, BsonValue}

import scala.jdk.CollectionConverters._

/**
 * Each string value under rootField (the whole record when blank), in documents and arrays at any depth, that is a
 * key of the i18n category named in categoryField is replaced by its translation to the language named in
 * languageField. Other values stay as they are.
 */
final object SubstituteI18N extends PanelBuilder {

  final case class Info(
    categoryField: String = "",
    languageField: String = "",
    rootField: String = ""
  )

  val stepType: ETLStepType = ETLStepType("structure.SubstituteI18N")

  lazy val api: I18NAPI = Elixir.get[I18NAPI]

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A Left from decoding becomes a BuildError through error(step); a Right becomes the flow
    // through run(cxt).
    step.json.as[Info].bimap(error(step), run(cxt))

  def run(cxt: Context)(info: Info): BsonFlow =
    // mapEval runs each record's task in turn, so records keep their order.
    _.mapEval(substitute(cxt, info))

  def substitute(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    (getString(doc, info.categoryField), getString(doc, info.languageField)) match {
      // Both fields must be found; the text of each picks the language and category to load.
      case (Some(category), Some(language)) =>
        api.loadTranslations(I18NAPI.Language(language.getValue), I18NAPI.Category(category.getValue)).map { result =>
          // A blank rootField rewrites the whole record, while a rootField naming a missing field
          // leaves the record as it was.
          if (info.rootField.isEmpty) ETLRecord(replace(result.values)(doc.toBsonDocument).asDocument)
          else BsonETL.get(doc, info.rootField).fold(doc)(root => BsonETL.put(doc, info.rootField, replace(result.values)(root)))
        }
      // When both fields are missing, only the category error is logged, because this case is
      // matched first.
      case (None, _)                        => cxt.logRecord(doc, Error(s"i18n category missing at ${info.categoryField}"))
      case (_, None)                        => cxt.logRecord(doc, Error(s"Language missing at ${info.languageField}"))
    }

  /**
   * With values Map("hello" -> "bonjour"), the document {a: "hello", b: ["hello", 3]} becomes {a:
   * "bonjour", b: ["bonjour", 3]}. Document keys are never translated, only values.
   */
  def replace(values: Map[String, String])(bson: BsonValue): BsonValue =
    bson match {
      case s: BsonString   => values.get(s.getValue).fold(s)(BsonString(_))
      case d: BsonDocument => BsonDocument(d.asScala.toList.map { case (k, v) => k -> replace(values)(v) })
      case a: BsonArray    => BsonArray.fromIterable(a.asScala.map(replace(values)))
      case other           => other
    }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Settings that do not decode show as an empty panel instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    Task(Panel(List(
      PanelItem.text("categoryField", "Category Field", info.categoryField),
      PanelItem.text("languageField", "Language Field", info.languageField),
      PanelItem.text("rootField", "Root Field", info.rootField)
    )))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // Gives the decoding message on failure, otherwise the step with its JSON replaced by the
      // re-encoded settings.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
}
