/*
 * Defines the security.Keep ETL step, which filters records by one configured field against the
 * current user. The panel methods move that field name between the step's JSON and a single text
 * input. build decodes the same JSON into Info and returns run, applied to the context and Info,
 * as the flow.
 */
package ambience.etl.security
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelItem
import ambience.etl.serverui.PanelBuilder.Context as UICxt
import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable

import scala.jdk.CollectionConverters.ListHasAsScala

object Keep extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("security.Keep")

  case class Info(
    field: String = ""
  )

  override def buildPanel(cxt: UICxt, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Unreadable JSON falls back to an empty field name instead of failing.
    val info = json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    Task(Panel(field::Nil))
  }

  def savePanel(cxt: UICxt, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, { info => 
      val json = info.asJson
      step.copy(json = json)
    })
  }

  // Keeps only records whose field names the user, one of the user's enabled roles, or "*"
  def run(cxt: Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val credentials = (cxt.user.roles.filter(_.enabled).map(_.name) + cxt.user.name + "*").toSet
    from.filter { record => BsonETL.get(record, info.field) match {
      case Some(value: org.bson.BsonString) => 
        // The string is split on commas, so "admin, ops" admits a user with the enabled role ops,
        // and a value containing "*" admits everyone.
        credentials.exists(groups(value.getValue))
      case Some(value: org.bson.BsonArray) =>
        // Non-string elements are skipped, and elements are not split on commas.
        val allowed = value.getValues.asScala.collect { case value: org.bson.BsonString => value.getValue }
        allowed.exists(credentials.contains)
      // A missing field or any other BSON type drops the record.
      case _ => false
    } }
  }

  def groups(value: String): Set[String] = value.split(",").map(_.trim).toSet

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = 
    step.json.as[Info].bimap(error(step, _), { info => 
      run(cxt, info) _ // Eta expansion
    })
  
}
