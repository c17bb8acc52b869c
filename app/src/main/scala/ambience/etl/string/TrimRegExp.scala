/*
 * Trims surrounding whitespace from string values in ETL records whose field names fully match a
 * configured regex. The settings are shown as a two-field panel and saved back as the step's JSON,
 * which `build` decodes and passes to `run`. `run` compiles the regex once and maps each record
 * through `trimDoc`, which works with `trimArray` to descend into nested values when recursive is
 * set. A regex that does not compile yields a logged error through `logStart` instead of the
 * trimmed records.
 */
package ambience
package etl
package string

import scala.jdk.CollectionConverters.*
import scala.util.Try
import scala.util.matching.Regex
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonString}

object TrimRegExp extends PanelBuilder with LoggingHelper2:
  val stepType: ETLStepType = ETLStepType("string.TrimRegExp")

  case class Info(regex: String = "", recursive: Boolean = false)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val json = step.json
    // A JSON that fails to decode falls back to defaults (empty regex, not recursive), so the
    // panel still opens.
    val info = json.as[Info].toOption.getOrElse(Info())
    val regexField     = PanelItem.text("regex", "Field RegEx", info.regex)
    val recursiveField = PanelItem.checkbox("recursive", "Recursive", info.recursive)
    Task(Panel(List(regexField, recursiveField)))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].left.map(_.message).map: info =>
      val json = info.asJson
      step.copy(json = json)
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Compilation errors are caught here, so a bad pattern never throws inside the stream.
    Try(Regex(info.regex)).toOption match
      case Some(regex) =>
        from.map(trimDoc(regex, info.recursive))
      case None =>
        cxt.logStart(from, Error("Invalid regex: " + info.regex))

  // Trims string values of fields whose names match the regex; when recursive, also descends into
  // nested documents and into arrays held by matching fields.
  def trimDoc(regex: Regex, recursive: Boolean)(doc: ETLRecord): ETLRecord = doc.map: (k, v) =>
    val v2 = (v: @unchecked) match
      // `matches` needs the whole key to match: "na.*" matches "name" but not "surname".
      case bs: BsonString if regex.matches(k) => BsonString(bs.getValue.trim)
      // Nested documents are entered whatever their own key, because their inner keys are tested
      // one by one.
      case bd: BsonDocument if recursive      => trimDoc(regex, recursive)(ETLRecord(bd)).toBsonDocument
      case ba: BsonArray if recursive && regex.matches(k) => trimArray(regex, recursive)(ba)
      case x => x
    k -> v2

  def trimArray(regex: Regex, recursive: Boolean)(array: BsonArray): BsonArray = BsonArray.fromIterable:
    array.getValues.asScala.map:
      // Array elements have no names, so every string is trimmed; the key test was already passed
      // by the field holding the array.
      case bs: BsonString => BsonString(bs.getValue.trim)
      case bd: BsonDocument if recursive  => trimDoc(regex, recursive)(ETLRecord(bd)).toBsonDocument
      case ba: BsonArray if recursive     => trimArray(regex, recursive)(ba)
      case x => x

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    val json = step.json
    json.as[Info].left.map(err => error(step, err)).map(info => run(cxt)(info))
