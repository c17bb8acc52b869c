/*
 * An ETL step that hands each passing record, or one field of it, to the builder context's state
 * under a configured key, then emits the record unchanged. build merges the step's JSON over the
 * default Info, decodes it and wraps run as the flow. buildPanel and savePanel show and decode the
 * same two text fields for editing. run chooses runEmpty or runField once per stream, based on
 * whether field is blank.
 */
package ambience.etl.config

import ambience.etl
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Debug
import com.alvator.mongodb.{BsonTransform, BsonUtils}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive._

object WriteState extends PanelBuilder {

  case class Info(key: String = "", field: String = "")

  /**
   * Partial step JSON is merged over these defaults, so any missing key decodes as an empty
   * string.
   */
  val InfoJson: Json = Info().asJson

  override val stepType: ETLStepType = etl.ETLStepType("config.WriteState")

  type Logic = (Builder.Context, Info) => ETLRecord => Task[ETLRecord]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // A decode failure becomes a BuildError through error.
    json.as[Info].bimap(err => error(step, err), info => { from => run(cxt)(info)(from) })
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Undecodable saved JSON falls back to empty fields.
    val info = json.as[Info].toOption getOrElse Info()
    val key = PanelItem.text("key", "Key", info.key)
    val field = PanelItem.text("field", "Field", info.field)
    Task { Panel(List(key, field)) }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    val json = InfoJson.deepMerge(results)
    json.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Without a field the whole record is stored under the key
    val logic: Logic =
      if (info.field.isEmpty) runEmpty
      else runField

    // mapEval processes records one at a time and keeps their order.
    from mapEval logic(cxt, info)
  }

  def runEmpty(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    for {
      _ <- cxt.logT(Debug("Writing " + doc.toJson + " into state"))
      _ <- Task { cxt.put(info.key, Some(doc.toBsonDocument)) }
    } yield doc

  def runField(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    for {
      // The lookup yields an Option, which is passed to put unchanged, so a missing field passes
      // None.
      value <- Task { BsonUtils.get(doc, info.field) }
      _ <- cxt.logT(Debug("Writing value " + value.map(BsonTransform.toJson) + " into state " + info.key))
      _ <- Task { cxt.put(info.key, value) }
    } yield doc
}
