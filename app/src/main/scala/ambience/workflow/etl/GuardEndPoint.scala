/*
 * Defines the workflow.GuardEndPoint ETL step, whose build decodes the step JSON into an empty
 * Info and returns a flow that hands its input stream back.
 */
package ambience.workflow.etl

import ambience.glue._
import ambience.etl._
import cats.implicits._
import monix.reactive.Observable

object GuardEndPoint extends Builder {
  val stepType: ETLStepType = ETLStepType("workflow.GuardEndPoint")

  final case class Info()

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure is mapped through error(step) into a BuildError, and a success becomes the
    // flow function.
    step.json.as[Info].bimap(err => error(step)(err), info => from =>
      run(info)(from)
    )
  }

  // Passes every record through unchanged.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from
  }

}
