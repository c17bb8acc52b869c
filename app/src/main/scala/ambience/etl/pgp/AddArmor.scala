/*
 * Configures and builds an ETL step that ASCII-armors a byte field of each record and stores the
 * UTF-8 text in another field. The panel methods round-trip the step's JSON through Info, and
 * build decodes the same JSON before handing the settings to run, which transforms the record
 * stream.
 */
package ambience
package etl
package pgp

import scala.Option
import scala.Predef._

import ambience.bson.BsonETL._
import ambience.etl.ETLRecord
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import com.alvator.gravity.Gravity.UTF_8
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import pgp.PGPCategory.getBytes
import pgp.PGPCategory.sopImpl.armor

object AddArmor extends PanelBuilder {
  import PanelBuilder._

  val stepType = ETLStepType("pgp.AddArmor")

  case class Info(bytesField:String = "", outputField:String = "")

  override def buildPanel(cxt:Context, step:ETLStep):Task[Panel] = {
    // Missing or undecodable settings fall back to Info(), so the panel opens with both fields
    // empty instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val bytesField = PanelItem.text("bytesField", "Bytes Field", info.bytesField)
    val outputField = PanelItem.text("outputField", "Output Field", info.outputField)
    Task(Panel(bytesField :: outputField :: Nil))
  }

  override def savePanel(cxt:Context, step:ETLStep, results:Json):Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes its message as Left; on success the step's json is replaced by
      // the re-encoded Info.
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson))
    }

  override def build(cxt:Builder.Context, step:ETLStep):Either[BuildError, BsonFlow] =
    // Supplying cxt and info partially applies run, leaving the record stream argument open.
    step.json.as[Info].bimap(error(step) , info => run(cxt)(info))

  // Writes the ASCII-armored form of the bytes field into the output field; records without bytes pass through unchanged
  def run(cxt:Builder.Context)(info:Info)(from:Observable[ETLRecord]):Observable[ETLRecord] = {
    // Each field name is checked in turn, and an empty one sends the stream to cxt.logStart with
    // an error naming it.
    if (info.bytesField.isEmpty) cxt.logStart(from, Error("Missing bytes field"))
    else if (info.outputField.isEmpty) cxt.logStart(from, Error("Missing output field"))
    else
      from.map { doc =>
        getBytes(doc, info.bytesField).flatMap { key =>
          // The armored bytes are decoded as UTF-8 before being stored as a BSON string.
          Option(new String(armor.data(key).getBytes, UTF_8)).map { text =>
            doc.put(info.outputField, BsonString(text))
          }
        }.getOrElse(doc)
      }
  }
}
