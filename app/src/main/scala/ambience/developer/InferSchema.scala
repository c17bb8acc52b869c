/*
 * Infers a Schema for a collection by folding its documents (all of them, or an aggregation's
 * output) into one DatasetFieldAnalysis capped by the module's ChoicesLimit.
 */
package ambience.developer

import com.alvator.coredata.Data.Schema
import ambience.datasets.DatasetFieldAnalysis
import io.circe.Json
import org.mongodb.scala.bson.BsonDocument
import scala.collection.mutable.ListBuffer

import com.alvator.arch.LoggingHelper2
import monix.eval.Task

object InferSchema extends LoggingHelper2 {

  def apply(
      module: DeveloperModule,
      dbName: String,
      collection: String,
      aggregation: List[Json]
  ): Task[Schema] = {
    import PipelinePreprocessor._

    val cltn = DBUtils.getRichCollection(dbName, collection)
    val analysis = new DatasetFieldAnalysis(module.ChoicesLimit)
    if (aggregation.nonEmpty) {
      val pipeline = new ListBuffer[BsonDocument]
      // Each JSON stage is rendered compactly and parsed into a BsonDocument, then preprocessed
      // with ConfiguredLookup.
      pipeline ++= aggregation.map(j => BsonDocument(j.noSpaces))
      val steps = PipelinePreprocessor.bson(pipeline.toList, ConfiguredLookup)
      cltn
        .aggregateO(steps: _*)
        .foldLeft(analysis)(_ add _.toBsonDocument())
        .firstOptionL
        .map {
          // If the fold yields nothing, an empty Schema is returned.
          case Some(reply) => reply.results()
          case None        => Schema(Nil)
        }
    } else {
      // With no stages, a plain find streams every document instead.
      cltn
        .findO()
        .foldLeft(analysis)(_ add _.toBsonDocument())
        .map(_.results())
        .firstL
    }
  }
}
