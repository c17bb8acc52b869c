/*
 * Infers a schema for a collection in one of the module's named databases, folding every returned
 * document into a DatasetFieldAnalysis. A non-empty aggregation is preprocessed with a user-aware
 * lookup and run as a pipeline; otherwise all documents are scanned with find. An unknown database
 * name gives Schema(Nil) rather than an error.
 */
package ambience
package datasets

import module.UserDB.User
import com.alvator.mongodb.RichMongoCollection

import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data.Schema
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonDocument

import scala.collection.mutable.ListBuffer

object InferSchema extends LoggingHelper2 {

  def apply(module: DatasetsModule, user: User, database: String, collection: String, aggregation: List[Json]): Task[Schema] = {
    module.databaseMap.get(database) match {
      case Some(mongoDatabase) =>
        val cltn = new RichMongoCollection(mongoDatabase.getCollection(collection))
        val analysis = new DatasetFieldAnalysis(module.ChoicesLimit)

        if (aggregation.nonEmpty) {
          val pipeline = new ListBuffer[BsonDocument]
          pipeline ++= aggregation.map(j => BsonDocument(j.noSpaces))
          // Raw steps are rewritten by PipelinePreprocessor using this user's lookup before they
          // reach MongoDB.
          val steps = PipelinePreprocessor.bson(pipeline.toList, lookup(user))
          cltn.aggregateO(steps*)
            .foldLeft(analysis)({
              case (a, b) =>
                a.add(b.toBsonDocument)
            })
            .firstOptionL
            .map {
              case Some(reply) =>
                reply.results()
              // An absent fold result falls back to an empty schema, the same result as an unknown
              // database.
              case None =>
                Schema(Nil)
            }
        } else {
          cltn.findO()
            .foldLeft(analysis)({
              case (a, b) =>
                a.add(b.toBsonDocument)
            })
            .map(_.results())
            .firstL
        }
      case None => Task.now(Schema(Nil))
    }
  }

  /**
   * UserLookup is placed first in the orElse chain, so it takes precedence over ConfiguredLookup.
   */
  def lookup(user: User): PipelinePreprocessor.LookupFn =
    UserLookup(user) orElse PipelinePreprocessor.ConfiguredLookup
}
