/*
 * Copies a value held in the builder context under a configured key into each record flowing
 * through the step, and offers a two-field panel for editing that key and target field. build and
 * savePanel fill missing settings from the default Info before decoding. run then evaluates each
 * record in order. Every outcome, including a missing key or an unusable state, is logged at debug
 * level, and a record always continues downstream.
 */
package ambience.etl.config
import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.mongodb.BsonTransform
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDocument

object ReadState extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("config.ReadState")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Defaults go first so that step settings override them and absent fields decode as empty
    // strings instead of failing.
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info]
    info.bimap(error(step, _), info => run(cxt)(info))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unlike build, undecodable settings do not fail here; the panel just shows empty defaults.
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val key   = PanelItem.text("key", "Key", info.key)
    val field = PanelItem.text("field", "Field", info.field)
    Task(Panel(List(key, field)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      val info = json.as[Info]
      // A decoding failure becomes its message as Left; on success the normalized Info replaces
      // the step's JSON.
      info.bimap(_.message, { info =>
        val json = info.asJson
        step.copy(json = json)
      })
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // If no safe name is produced, the raw field name is used unchanged.
    val safeField = Util.safeFieldName(info.field).getOrElse(info.field)
    from.mapEval(run(cxt, info, safeField))
  }

  def run(cxt: Builder.Context, info: Info, safeField: String)(doc: ETLRecord): Task[ETLRecord] =
    // The context is read per record, so the lookup happens when each record is evaluated.
    cxt.get(info.key) match {
      case Some(state) =>
        state match {
          case value: BsonDocument =>
            // Without a target field the stored document is merged into the record itself
            if (safeField.isEmpty) {
              val msg = s"Merge document ${value.toJson} into record "
              logRecord(cxt, doc ++ ETLRecord(value), msg)
            } else {
              val msg = s"Read document ${value.toJson} into $safeField"
              logRecord(cxt, BsonETL.put(doc, safeField, value), msg)
            }
          case state =>
            // Non-document state with no field leaves the record unchanged and only logs why.
            if (safeField.isEmpty) {
              val msg =
                s"A field name is needed to hold ${BsonTransform.toJson(state)}. Only document state can be merged into the top level."
              logRecord(cxt, doc, msg)
            } else {
              val msg = s"Read ${BsonTransform.toJson(state)} into $safeField"
              logRecord(cxt, BsonETL.put(doc, safeField, state), msg)
            }
        }
      case None => logRecord(cxt, doc, s"No state for ${info.key} found")
    }

  private def logRecord(cxt: Builder.Context, out: ETLRecord, msg: String): Task[ETLRecord] =
    cxt.logRecord(out, LogMessage.Debug(msg))

  case class Info(key: String = "", field: String = "")

  /**
   * Encodes the default Info, giving both key and field as empty strings.
   */
  val InfoJson: Json = Info().asJson
}
