/*
 * An ETL step that drops each record whose named boolean field is true, plus a one-field panel for
 * choosing that field. The step's JSON holds an Info; buildPanel shows it, savePanel writes edited
 * panel results back into it, and build decodes it again to produce run as the record flow.
 */
package ambience.etl.booleanops

import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.text
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBoolean
import org.mongodb.scala.bson.collection.immutable.Document

object Discard extends PanelBuilder with LoggingHelper2 {

  case class Info(field1: String = "")

  override def stepType: ETLStepType = ETLStepType("boolean.Discard")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A decode failure falls back to a default Info, so the panel still opens for a step with
    // malformed JSON.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field1 = text("field1", "Field", info.field1)
    Task(Panel(List(field1)))
  }

  /**
   * Only field1 survives re-encoding, so other keys in the step's JSON are replaced.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results
      .as[Info]
      .bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
  }

  // Keeps records whose boolean field is false or absent; records where it is true are discarded.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.filter { (record: Document) =>
      // An absent field yields None, which getOrElse(true) turns into keeping the record.
      record.get[BsonBoolean](info.field1)
        .map(!_.getValue)
        .getOrElse(true)
    }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Unlike buildPanel, a decode failure here fails the build rather than using defaults.
    step.json.as[Info].bimap(err => error(step, err), info => run(info))

}
