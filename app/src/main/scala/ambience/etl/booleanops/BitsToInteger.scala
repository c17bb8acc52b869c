/*
 * Packs several record fields into one integer, treating each field as one bit. The panel methods
 * show and save the step's Info, a list of fields plus a result field name, as JSON. build decodes
 * the same Info into a stream transform that runs doRun on every record.
 */
package ambience
package etl
package booleanops

import scala.language.reflectiveCalls
import com.alvator.mongo.Imports._

import ambience.base.BaseTypes._
import ambience.panel.Panel
import ambience.etl.BuildError
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import bootstrap.Services
import ambience.bson.BsonETL
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

object BitsToInteger extends PanelBuilder with LoggingHelper2 {

  import Services.ec
  import PanelItem._

  case class Info (fields: List[String] = List(), result: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Step JSON that cannot be decoded falls back to an empty Info, so the panel still opens with
    // blank fields.
    val info = json.as[Info].toOption.getOrElse(Info())
    val field1 = textList("fields", "Fields", info.fields)
    val field2 = text("result", "Result", info.result)
    Task(Panel(List(field1, field2)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap (
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  override def stepType: ETLStepType = ETLStepType("boolean.BitsToInteger")

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.map(doRun(info))
  }

  def doRun (info: Info)(doc: ETLRecord): ETLRecord = {
    val ints = info.fields.map({ field =>
      BsonETL.get(doc, field).map(toBoolean).getOrElse(0)
    })
    // the first field becomes the most significant bit
    val result = ints.foldLeft(0)( (a, i) => (a << 1) + i)
    BsonETL.put(doc, info.result, BsonInt32(result))
  }

  /**
   * Any non-zero number, true or non-empty string counts as 1, and every other BSON type counts as
   * 0.
   */
  def toBoolean(bv: BsonValue): Int = bv match {
    case b: BsonBoolean => if (!b.getValue) 0 else 1
    case b: BsonInt32 => if (b.getValue == 0) 0 else 1
    case b: BsonInt64 => if (b.getValue == 0) 0 else 1
    case b: BsonDouble => if (b.getValue == 0) 0 else 1
    case b: BsonDecimal128 => if (b.getValue.doubleValue == 0) 0 else 1
    case b: BsonString => if (b.getValue.isEmpty) 0 else 1
    case _ => 0
  }

  /**
   * A decoding failure becomes a BuildError through error(step), so no flow is built.
   */
  def build (cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(
      error(step),
      info => run(info)
    )
  }
}
