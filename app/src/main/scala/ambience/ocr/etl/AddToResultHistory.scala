/*
 * An ETL step that copies one configured field of each record into the result history of that
 * record's workflow instance, plus a settings panel for choosing the field. build decodes the step
 * JSON into Info and returns run as the flow, while the panel methods read and write that same
 * Info. Records without both ids and the field, with a value that cannot be parsed, or whose
 * history update fails go to ETLUtil.errorT.
 */
package ambience.ocr.etl

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonUtils
import io.circe.{Json, parser}
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonString, BsonValue}

object AddToResultHistory extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("ocr.AddToResultHistory")
  final case class Info(field: String = "resultHistory")

  override def explain(step: ETLStep): Task[Option[String]] = Task.now(None)

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = Task {
    // An undecodable config falls back to the default field, so the panel still opens, whereas
    // build rejects the same JSON.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Panel(List(PanelItem.text("field", "Field", info.field)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info]
      .bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Adds the configured field of each record to the result history of its workflow instance
  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.flatMap { doc =>
      // If any of the three lookups yields None, res is None.
      val res = for {
        wfId <- doc.get[BsonString]("workflowId").map(_.getValue)
        instanceId <- doc.get[BsonString]("instanceId").map(_.getValue)
        value <- doc.get[BsonValue](info.field)
      } yield (wfId, instanceId, value)

      val task: Task[ETLRecord] =
        res match {
          // The BSON value is rendered as JSON text and parsed back into circe Json for the
          // history call.
          case Some((wfId, instanceId, value)) => parser.parse(BsonUtils.asJson(value)) match {
            case Left(msg) => ETLUtil.errorT(cxt, msg.getMessage())
            case Right(value) =>
              ETLUtil.addToResultHistory(wfId, instanceId, value).flatMap {
                case Left(msg) => ETLUtil.errorT(cxt, msg)
                case Right(_)  => Task.now(ETLRecord(doc))
              }
          }
          case None =>
            ETLUtil.errorT(cxt, "problem extracting field information for adding to ResultHistory")
        }

      // Monix flatMap concatenates, so records are handled one at a time in input order.
      Observable.fromTask(task)
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info]
      .bimap(err => error(step, err), info => run(cxt, info))
}
