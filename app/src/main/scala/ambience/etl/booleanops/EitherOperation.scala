/*
 * Defines an ETL step that turns boolean fields of each record into configured text. The panel
 * methods read a step's JSON into an Info form and write the edited form back. build decodes the
 * same JSON and, on success, hands Info to run. run sends each record through extractPair and then
 * transform, and appends the resulting pairs to the record.
 */
package ambience.etl.booleanops

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonString, BsonValue}

object EitherOperation extends PanelBuilder with LoggingHelper2 {

  override def stepType: ETLStepType = ETLStepType("boolean.Either")

  case class Info(inputs: List[String] = List(), yesField: String = "True",
                  noField: String = "False", outputSep: Boolean = false)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, a default Info with "True"/"False" is used, so the panel
    // still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val inputs = PanelItem.textList("inputs", "Input Fields", info.inputs)
    val yesF = PanelItem.text("yesField", "If True Change To:", info.yesField)
    val noF = PanelItem.text("noField", "If False Change To", info.noField)
    val outputSep = PanelItem.checkbox("outputSep", "Save results to new column",
      info.outputSep)

    Task(Panel(List(inputs, yesF, noF, outputSep)))
  }

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task{
    // A decode failure becomes a Left holding the circe message; on success the step's JSON is
    // replaced by the re-encoded Info.
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val boolFields = info.inputs

    from.map{ record =>

      val bools = boolFields.flatMap(extractPair(record))
      val transformedBools = bools.map(transform(info))

      // When outputSep is false, each pair keeps the input field's name, so it is aimed at the
      // original field.
      record ++ transformedBools
    }
  }

  // Replaces a boolean with the configured text, or keeps the boolean when that text is blank
  private def transform(info: Info)(pair: (String, Boolean)): (String, BsonValue) = {
    val (inF, value) = pair
    val v: BsonValue = if (value) {
      // The trimmed text is used both for the blank check and as the output, so " Yes " is stored
      // as "Yes".
      if (info.yesField.trim.isEmpty) BsonBoolean(value)
      else BsonString(info.yesField.trim)
    } else {
      if (info.noField.trim.isEmpty) BsonBoolean(value)
      else BsonString(info.noField.trim)
    }

    // For example, with outputSep on, input "paid" is written as "paid_output".
    val outF = if (info.outputSep) inF + "_output" else inF

    outF -> v
  }

  private def extractPair(record: ETLRecord)(inF: String): Option[(String, Boolean)] =
    record.get[BsonBoolean](inF)
      .map(_.getValue)
      .map(v => inF -> v )

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json

    // run is curried, so giving it an Info yields the record-stream function that is returned as
    // the flow.
    json.as[Info].bimap(
      err => error(step)(err),
      run
    )
  }

}
