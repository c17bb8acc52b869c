/*
 * Infers a dataset schema from an ETL chain's output by folding up to MaxCount records into one
 * DatasetFieldAnalysis and returning its results. Without aggregation steps the chain is streamed
 * directly from an empty seed document. With steps, the chain output is first written to a
 * temporary collection, the steps run against it, and the collection is dropped once the stream
 * terminates.
 */
package ambience
package datasets

import api.ChainRunner.ChainIdSpec
import ambience.etl.EmptyJsonObject
import module.UserDB.User
import com.alvator.mongodb.RichMongoCollection

import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data.Schema
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDocument, BsonInt32}

class InferETLSchema(etlHelper: ETLHelper) extends LoggingHelper2 {
  import etlHelper.{chainAPI, datasetsModule, dropTemp, getChainSet, mongoDB, writeToTemp}

  // Upper bound on the number of records analysed when inferring a schema
  val MaxCount: Int = 10000

  /**
   * Picks the path by the aggregation list alone: List() streams the chain, and any non-empty list
   * goes through a temporary collection.
   */
  def getSchema(user: User, chainSetName: String, chainName: String, aggregation: List[Json]): Task[Schema] =
    if (aggregation.isEmpty)
      getSchemaChain(user, chainSetName, chainName)
    else
      getSchemaBatch(user, chainSetName, chainName, aggregation)

  def getSchemaChain(user: User, chainSetName: String, chainName: String): Task[Schema] = {
    import org.mongodb.scala.bson.collection.immutable.Document

    val records: Observable[Document] =
      for {
        chainSet <- Observable.fromTask(getChainSet(user, chainSetName))
        chainSpec <- Observable(ChainIdSpec(chainSet._id, chainName))
        _ <- Observable(log.info(s"Running ETLChain for $chainSetName $chainName in order to infer schema"))
        // take stops pulling after MaxCount chain outputs, so a long chain contributes at most
        // 10000 documents.
        docs <- chainAPI.runChain(user, chainSpec, Observable.now(Document()))
          .take(MaxCount)
      } yield docs

    val analysis = new DatasetFieldAnalysis(datasetsModule.ChoicesLimit)
    // foldLeft emits the accumulated analysis once the stream completes, and firstL takes that
    // single value; a chain with no output still yields the untouched seed analysis.
    records.foldLeft(analysis)({
      case (a, doc) =>
        a.add(doc.toBsonDocument)
    })
      .map(_.results())
      .firstL
  }

  def getSchemaBatch(user: User, chainSetName: String, chainName: String, aggregation: List[Json]): Task[Schema] =
    for {
      chainset <- getChainSet(user, chainSetName)
      _ <- Task(log.info(s"Running ETLBatch for $chainSetName $chainName in order to infer schema"))
      // The returned uuid names the temporary collection that buildSchemaBatch reads and then
      // drops.
      uuid <- writeToTemp(user, ChainIdSpec(chainset._id, chainName), initJson = EmptyJsonObject)
      schema <- buildSchemaBatch(user, uuid, aggregation)
    } yield schema

  def buildSchemaBatch(user: User, uuid: String, aggregation: List[Json]): Task[Schema] = {
    // The _elxIdx field is excluded from analysis, so it never appears in the inferred schema.
    val analysis = new DatasetFieldAnalysis(datasetsModule.ChoicesLimit, ignore = Set("_elxIdx"))
    val cltn = new RichMongoCollection(mongoDB.temp.getCollection(uuid))

    log.info(s"Infer ETL schema analysing $MaxCount records")

    val steps = aggregation.map(j => BsonDocument(j.noSpaces))
    // $limit is appended after the caller's steps, so it caps the pipeline's output rather than
    // its input: a $group step still sees every temporary record. The guarantee drops the
    // temporary collection on completion, error or cancellation.
    cltn.aggregateO((steps.toVector :+ BsonDocument("$limit" -> BsonInt32(MaxCount)))*)
      .foldLeft(analysis)({
        case (a, d) =>
          a.add(d.toBsonDocument)
      })
      .guarantee(dropTemp(user, uuid))
      .map(_.results())
      .firstL
  }

}
