/*
 * Parses a JSON string stored in one configurable field of each ETL record and writes its BSON
 * form back into that field. The step's settings are its own JSON merged over defaults. The same
 * settings drive a one-field editing panel and are saved back onto the step.
 */
package ambience.etl.json

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl._
import ambience.panel.Panel
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonString, BsonValue}

object JsonStringReader extends PanelBuilder {
  import io.circe.generic.auto._, io.circe.syntax._

  override val stepType = ETLStepType("json.StringReader")

  final case class Info(field: String = "json")
  val InfoJson = Info().asJson

  def build(cxt: Context, step: ETLStep) = {
    // Step keys override the defaults, so an empty step config yields field "json".
    val json = InfoJson.deepMerge(step.json)
    for {
      info <- json.as[Info].left.map(error(step))
    } yield run(cxt)(info)(_)
  }

  // Replaces the JSON string held in `field` by its BSON form; a leading "[" means a JSON array.
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty field name turns the step into a pass-through.
    if (info.field.isEmpty) from
    else {
      from.flatMap { doc =>
        doc.get[BsonString](info.field).map(_.getValue) match {
          case Some(json) if json startsWith "[" =>
            import io.circe.parser.decode
            decode[List[Json]](json) match {
              case Right(list) =>
                Observable.now {
                  // Each array element is converted separately, because BsonArray needs BsonValues
                  // rather than circe Json.
                  val newValue = BsonArray.fromIterable(list map buildBson)
                  doc.updated(info.field -> newValue)
                }
              case Left(err) =>
                // A parse failure raises an error in the stream instead of dropping or passing the
                // record.
                Observable.raiseError(ETLException(s"Can't parse JSON array: $json: $err"))
            }
          case Some(json) =>
            import scala.util.{Failure, Success, Try}
            Try(ETLRecord(json)) match {
              case Success(newValue) =>
                Observable.now {
                  doc.updated(info.field -> newValue)
                }
              case Failure(ex) =>
                Observable.raiseError(ETLException(s"Can't parse JSON: $json: $ex"))
            }
          case None =>
            Observable.now(doc)
        }
      }
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable settings fall back to the defaults so the panel can still open.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task {
      Panel(List(PanelItem.text("field", "Field", info.field)))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String,ETLStep]] =
    Task {
      for {
        info <- results.as[Info].left.map(_.message)
      } yield step.copy(json = info.asJson)
    }

  def buildBson(json: Json): BsonValue =
    // Wrapping in an object lets scalars parse as a document, e.g. 5 becomes {"value":5}, then the
    // value is extracted.
    ETLRecord(Json.obj("value" -> json).noSpaces).toBsonDocument.get("value")
}
