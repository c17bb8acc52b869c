/*
 * Turns the value of one record field into a string holding its compact JSON text, written back to
 * the same field. build decodes the step settings into Info and returns run with them applied as a
 * stream transform, while buildPanel and savePanel show and store that same Info as one text
 * field.
 */
package ambience.etl.json

import ambience.etl.Builder._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl._
import ambience.panel.Panel
import ambience.bson.BsonETL
import cats.implicits._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._

import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonString, BsonValue}

object JsonStringWriter extends PanelBuilder {

  val stepType: ETLStepType = ETLStepType("json.StringWriter")

  final case class Info(
    field: String = "json"
  )

  val InfoJson: Json = Info().asJson

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Step settings override the defaults, so a missing "field" falls back to "json".
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(err => error(step)(err), { info =>
      run(cxt)(info) _
    })
  }

  def run(cxt: Context)(info: Info)
    (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // An empty field name leaves the stream unchanged.
    if (info.field.isEmpty) from else {
      from.map { doc =>
        BsonETL.get(doc, info.field).flatMap(toJson) match {
          case Some(bv) => BsonETL.put(doc, info.field, bv)
          // Records where the field is absent or cannot be converted pass through untouched.
          case None => doc
        }
      }
    }
  }

  // Replaces the value with a string holding its compact JSON form
  def toJson(bsonValue: BsonValue): Option[BsonValue] = {
    BsonToJson.toJson(bsonValue).map(json => BsonString(json.noSpaces))
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Settings that fail to decode show the defaults instead of failing the panel.
    val info = json.as[Info].toOption.getOrElse(Info())
    Task {
      import PanelItem._
      Panel(List(
        text("field", "Field", info.field)
      ))
    }
  }

  override def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode failure yields its message; otherwise the step's settings become the saved Info.
    results.as[Info].bimap(_.message, { info =>
      step.copy(json = info.asJson)
    })
  }

  def buildBson(json: Json): BsonValue = {
    ETLRecord(json.noSpaces).toBsonDocument
  }

}
