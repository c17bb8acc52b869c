/*
 * Computes the logical AND of several boolean fields in each record and writes the result to an
 * output field. The panel methods turn the step's JSON settings into an editable form and back.
 * build decodes the same Info settings and hands them to run, which maps over the record stream.
 */
package ambience.etl.booleanops

import ambience.bson.BsonETL._
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean

object AndOperation extends PanelBuilder with LoggingHelper2 {

  case class Info(inputs: List[String] = List.empty, outField: String = "out")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Settings that fail to decode fall back to the Info defaults, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val inputFs = textList("inputs", "Input Fields", info.inputs)
    val outF = text("outField", "Output Field", info.outField)

    Task(Panel(List(inputFs, outF)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].map(info => step.copy(json = info.asJson)).leftMap(_.message))

  override val stepType: ETLStepType = ETLStepType("boolean.And")

  def run(info:Info)(from:Observable[ETLRecord]):Observable[ETLRecord] = {
    val boolFields = info.inputs
    val outF = info.outField
    // With no inputs or an empty output name, every record passes through untouched.
    val inputIsInvalid = boolFields.isEmpty || outF.isEmpty
    from map { doc =>
      if (inputIsInvalid) doc
      else {
        val boolsL: List[Option[Boolean]] = boolFields map readBooleanOp(doc)

        // a single unknown boolean (or, non-boolean) field sends the original doc down unchanged
        val result = boolsL.foldLeft(Right(true):Either[ETLRecord,Boolean])(maybeCombineEither(doc))

        // Example: inputs true and false give Right(false), so the output field is written as
        // false. A missing value leaves a Left, and the record is returned unchanged.
        result.toOption map { out =>
          put(doc, outF, BsonBoolean(out))
        } getOrElse doc
      }
    }
  }

  def maybeCombineEither(orig: ETLRecord)(ea: Either[ETLRecord, Boolean], bop: Option[Boolean]):Either[ETLRecord, Boolean] =
    // Once the result is a Left, flatMap skips the remaining values, so an unknown field anywhere
    // in the list decides the outcome.
    ea.flatMap{ l => bop match {case Some(r) => Right(l && r);case None => Left(orig)}}

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step).
    step.json.as[Info].leftMap(error(step)) map run
}
