package ambience
package etl
package nullops

import ambience.bson.BsonETL.*
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.*
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonNull
import org.mongodb.scala.bson.BsonDouble

/** Set an explicit double value for null fields. */
object NullToDouble extends PanelBuilder with LoggingHelper2:
  /** Associated ETL step type. */
  val stepType: ETLStepType = ETLStepType("null.ToDouble")

  /** Configuration information for step.
    * @param field
    *   Field containing nulls
    * @param value
    *   The value to use if the field is null
    */
  case class Info(field: String = "", value: String = "0")

  /** Build an editing panel for step.
    * @param step
    *   configuration to use for initial field values
    */
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Step JSON that does not decode opens the panel with the defaults: an empty field and "0".
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field = text("field", "Field", info.field)
    val value = double("value", "Value", info.value, required = true)

    Task(Panel(List(field, value)))

  /** Save a new configuration based on the results of a panel containing
    * [[buildPanel]] content.
    * @param step
    *   step being edited
    * @param results
    *   results from the client-side panel
    */
  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] =
    Task:
      // A decode failure returns the circe message; otherwise only the step's json is replaced.
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))

  /** Create a new observable that changes all null values in a field to a
    * double value.
    * @param info
    *   ETL configuration information
    * @param from
    *   The observable to observe
    */
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map: doc =>
      // Only records where the field reads as BsonNull are rewritten; every record where get
      // yields None passes through unchanged.
      doc.get[BsonNull](info.field) match
        case None    => doc
        // The value is kept as a string in Info and converted here for each null field, so "2.5"
        // is stored as BsonDouble(2.5).
        case Some(_) => doc.put(info.field, BsonDouble(info.value.toDouble))

  /** Build a pipeline step for processing/transforming a stream of documents.
    * @param step
    *   the ETL configuration for this step
    * @return
    *   either a build error or a pipeline step
    */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A config that does not decode fails here, before any record is processed.
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => (from: Observable[ETLRecord]) => run(info)(from)
      )
