/*
 * Builds a step that marks, in each record, whether a named field is present. Its settings are two
 * field names kept in the step JSON as Info: buildPanel shows them as text fields, and savePanel
 * writes submitted values back. build decodes the same JSON and returns run as the record flow.
 */
package ambience.etl.booleanops

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean
import cats.implicits._

/** ETL step that writes a boolean field telling whether another field exists in each record.
 */
object Exists extends PanelBuilder with LoggingHelper2 {
  import io.circe.generic.auto._
  import io.circe.syntax._
  val True = BsonBoolean(true)
  val False = BsonBoolean(false)

  case class Info(test: String = "", result: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Step JSON that fails to decode still opens the panel, with both fields empty instead of an
    // error.
    val info = json.as[Info].toOption.getOrElse(Info())
    val field1 = PanelItem.text("test", "Test Field", info.test)
    val field2 = PanelItem.text("result", "Result Field", info.result)

    Task(Panel(field1 :: field2 :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      // A decode failure becomes Left with the circe message. On success the step's JSON is
      // replaced by the re-encoded Info.
      results.as[Info].bimap(err => err.message, info => {
        step.copy(json = info.asJson)
      })
    }
  }

  override def stepType: ETLStepType = ETLStepType("boolean.Exists")

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.map(record => {
      // Only presence counts, so the value found at the test field is ignored.
      BsonETL.get(record, info.test) match {
        case Some(_) => BsonETL.put(record, info.result, True)
        case None => BsonETL.put(record, info.result, False)
      }

    })
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Decode errors turn into a BuildError through error(step). Otherwise run, with info bound, is
    // the flow.
    step.json.as[Info].bimap(err => error(step)(err), { info =>
      run(info)(_)
    })

  }
}
