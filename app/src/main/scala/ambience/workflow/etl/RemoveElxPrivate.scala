/*
 * Builds an ETL step that removes the "elxPrivate" key from each streamed record, whatever the
 * step's configuration.
 */
package ambience
package workflow.etl

import ambience.etl._
import com.alvator.arch._
import monix.reactive._

object RemoveElxPrivate extends Builder with LoggingHelper2 {

  def run(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Records without that key pass through unchanged.
    from.map{ doc => doc.filterKeys(key => key != "elxPrivate") }

	// ******** Builder ********

  val stepType: ETLStepType = ETLStepType("workflow.RemoveElxPrivate")
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {

    // The context and step are ignored, so building never fails.
    Right(run)
  }
}
