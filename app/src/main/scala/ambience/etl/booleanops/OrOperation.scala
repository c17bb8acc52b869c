/*
 * Computes the logical OR of several boolean fields of each ETL record and writes it into an
 * output field. The step's settings, the input field names and the output field, live in its JSON
 * as Info; the panel methods display them and save edits back. build decodes the settings and
 * returns run as the flow. For each record, run reads every input, folds the results with
 * maybeCombineEither, and writes the output only if every read gave a boolean.
 */
package ambience.etl.booleanops

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.{text, textList}
import ambience.etl.{BuildError, BsonFlow, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean

object OrOperation
extends PanelBuilder with LoggingHelper2 {

  import cats.implicits._
  import io.circe.generic.auto._
  import io.circe.syntax._

  case class Info (inputs: List[String] = List.empty, outField: String = "output")

  override def buildPanel (cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable JSON falls back to the defaults: no inputs and output field "output".
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val inputs = textList ("inputs", "Input Fields", info.inputs)
    val outF =  text ("outField", "Output Field", info.outField)
    Task (Panel (List(inputs, outF)))
  }

  def savePanel (cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    }

  override def stepType: ETLStepType = ETLStepType("boolean.Or")

  // Records pass through unchanged when there are no inputs or the output field is empty
  def run (info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    import info._
    val inputIsInvalid = inputs.isEmpty || outField.isEmpty
    from map { doc =>
      if (inputIsInvalid) { doc } else {
        val boolsL: List[Option[Boolean]] =
          inputs.map(field => readBooleanOp(doc, field))
        val result: Either[ETLRecord, Boolean] =
          // The fold starts from false, the neutral value for OR. Inputs Some(false), Some(true)
          // give Right(true), but any None turns it Left and the record is returned unchanged.
          boolsL.foldLeft [Either[ETLRecord, Boolean]] (Right(false)) ( maybeCombineEither(doc))
        result.toOption
          .map(out => BsonETL.put(doc, outField, BsonBoolean(out)))
          .getOrElse(doc)
      }
    }
  }

  // If left already, remains left. If not left, left if bop empty
  // else evaluates both || / or
  def maybeCombineEither (orig: ETLRecord)
                         (ea: Either[ETLRecord, Boolean], bop: Option[Boolean])
  : Either[ETLRecord, Boolean] = ea flatMap { L =>
    bop match {
      case Some(r) => Right (L || r)
      // The Left holds the original record, and flatMap then skips every later input.
      case None => Left (orig)
    }
  }

  def build (cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError through error(step); otherwise run is partially
    // applied to the decoded settings.
    step.json.as[Info]
      .bimap(err => error(step)(err), info => run(info))
  }

}
