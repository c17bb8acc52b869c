/*
 * Lets a user configure a boolean check on one record field and applies it to a stream of records.
 * buildPanel decodes the step's stored JSON into Info and shows it as a text field and a select.
 * savePanel decodes the panel results back into step JSON. build decodes that same JSON and
 * returns run bound to it. run maps each record independently, so record order and count are
 * preserved.
 */
package ambience.etl.validation
import ambience.bson.BsonETL.get
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.PanelItem.{select, text}
import ambience.etl.validation.Messages.booleanValueExpected
import ambience.etl.validation.ValidationCategory.invalid
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits.catsSyntaxEither
import io.circe.generic.auto.*
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBoolean

/** For each record, checks that the field holds a boolean matching the selected state ("True" or
  * "False"); a missing or non-boolean value is marked invalid.
  */
object BooleanValue extends PanelBuilder:
  override val stepType: ETLStepType = ETLStepType("validation.BooleanValue")

  /**
   * These strings must match the literals matched in run; any other state lets every boolean value
   * through.
   */
  val ops = Array("True", "False")
  val selectChoices: List[SelectChoice] = ops.toList
    .map(k => SelectChoice(k, Json.fromString(k)))

  case class Info(field: String = "", state: String = "True")

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] =
    // If the stored JSON doesn't decode, the panel falls back to Info(), which has an empty field
    // and state "True".
    val info = step.json
      .as[Info]
      .toOption
      .getOrElse(Info())

    val field = text("field", "Boolean Field", info.field)
    val state = select(
      "state",
      "State",
      Json.fromString(info.state),
      selectChoices,
    )

    Task(Panel(List(field, state)))

  override def savePanel(
      cxt: Context,
      step: ETLStep,
      results: Json,
  ): Task[Either[String, ETLStep]] =
    Task:
      results
        .as[Info]
        .bimap(
          err => err.message,
          info => step.copy(json = info.asJson),
        )

  /**
   * The flow is run partially applied with the decoded Info; a decode failure becomes a BuildError
   * instead.
   */
  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(info),
      )

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map: doc =>
      get(doc, info.field) match
        case Some(bool: BsonBoolean) =>
          info.state match
            case "True" if bool.getValue    => doc
            case "False" if !bool.getValue  => doc
            // Reached only on a mismatch: state "False" with a true value reports expected "false"
            // and actual "true".
            case "True" | "False" =>
              invalid(doc, booleanValueExpected(doc, info.field, (info.state == "True").toString, Some(bool.getValue.toString)))
            case _ => doc
        case _ => invalid(doc, booleanValueExpected(doc, info.field, (info.state == "True").toString, None))
