/*
 * Counts, for each record, how many of a configured list of fields hold a truthy value, and writes
 * that count as a 32-bit integer into a result field. The step's JSON, decoded as Info, holds the
 * settings. buildPanel shows them as editable items, and savePanel encodes the edited values back
 * into the step. build decodes the same JSON and returns a flow that maps every record through
 * doRun.
 */
package ambience.etl.booleanops

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonBoolean, BsonDecimal128, BsonDouble, BsonInt64, BsonString}
import org.mongodb.scala.bson.{BsonInt32, BsonValue}

object SumTrues extends PanelBuilder with LoggingHelper2 {

  import monix.execution.Scheduler.Implicits.global

  case class Info(fields: List[String] = Nil, result: String = "")
  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, the panel opens with empty settings instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field1 = PanelItem.textList("fields", "Fields", info.fields)
    val field2 = PanelItem.text("result", "Result", info.result)
    Task(Panel(List(field1, field2)))
  }
  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      val eith = results.as[Info]
      // A decoding failure becomes Left with the decoder's message; on success the step keeps
      // everything except its replaced JSON.
      eith.bimap(_.message, info => step.copy(json = info.asJson))
    }
  }
  override def stepType: ETLStepType = ETLStepType("boolean.SumTrues")

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.map(doc => doRun(info)(doc))
  }

  def doRun(info: Info)(doc: ETLRecord): ETLRecord = {
    // A missing field counts as 0; with a=true, b=0 and c absent, the list is 1, 0, 0 and the sum
    // is 1.
    val ints = info.fields.map(field => BsonETL.get(doc, field).map(toBoolean).getOrElse(0))
    val result = ints.sum
    BsonETL.put(doc, info.result, BsonInt32(result))
  }

  // true, non-zero numbers and non-empty strings count as 1, anything else as 0
  def toBoolean(bv: BsonValue): Int = {
    bv match {
      case b: BsonBoolean => if (b.getValue) 1 else 0
      case b: BsonInt32 => if (b.getValue == 0) 0 else 1
      case b: BsonInt64 => if (b.getValue == 0) 0 else 1
      case b: BsonDouble => if (b.getValue == 0) 0 else 1
      case b: BsonDecimal128 => if (b.getValue.doubleValue() == 0) 0 else 1
      case b: BsonString => if (b.getValue.isEmpty) 0 else 1
      case _ => 0
    }
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    import cxt._
    // A configuration that fails to decode yields a BuildError through the context's error, so no
    // flow is built.
    step.json.as[Info]
      .bimap(err => error(step, err), info => run(info))
  }
}
