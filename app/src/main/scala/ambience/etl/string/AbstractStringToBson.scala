/*
 * Rewrites one string field of each ETL record as a BSON value, with subclasses supplying the
 * conversion in transformToBson. The field name is kept in the step's JSON as Info. buildPanel and
 * savePanel read and write it through a one-item text panel, and build decodes it again to return
 * a flow that passes every record through run.
 */
package ambience.etl.string

import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonValue

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2

abstract class AbstractStringToBson extends PanelBuilder with LoggingHelper2 {
  case class Info(
      field: String = ""
  )

  /**
   * Defaults sit under step.json in deepMerge, so the step's own keys win and a missing field key
   * still decodes, as an empty name.
   */
  val InfoJson: Json = Info().asJson

  // Converts the string value read from the configured field into the BSON value stored back in it
  def transformToBson(fieldValue: String): BsonValue

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())

    val field = PanelItem.text(
      "field",
      "Field",
      info.field
    )

    Task{Panel(List(field))}
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info =>
      step.copy(json = info.asJson)
    )
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval keeps record order and evaluates one record's lookup at a time.
    from.mapEval(doc => StringCategory.getString(cxt, info.field, { case (doc, str) => Task.now(
      BsonETL.put(doc, info.field, transformToBson(str))
    ) }, doc))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(err => error(step, err), info => run(cxt)(info) _)
  }
}
