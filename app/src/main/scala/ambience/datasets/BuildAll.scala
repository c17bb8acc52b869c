/*
 * Builds a JSON array of every record of a named dataset, choosing a route by the kind of dataset
 * that is fetched. If the fetch returns a ready response, that response is passed back unchanged.
 * Mongo and cached datasets end in a Mongo aggregation. Each result document is turned into a JSON
 * string, and the strings are joined into one array tagged with the dataset's etag. ETL datasets
 * either return a chain's output directly or stage that output in a temp collection, aggregate it
 * there, then drop the temp.
 */
package ambience
package datasets


import ambience.api.ChainRunner
import ambience.module.UserDB
import com.alvator.mongodb.RichMongoCollection
import datasets.DatasetsModule._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.MongoDatabase
import org.mongodb.scala.bson.{BsonDocument, BsonObjectId}
import org.mongodb.scala.bson.collection.immutable.Document

class BuildAll(module: DatasetsModule) extends com.alvator.arch.LoggingHelper2 {

  def run(user: UserDB.User, filterFn: FilterDatasetByUser.Fn, datasetName: String, optEtag: Option[ETag], strict: Boolean): Task[Builder.Response] =  {
    log.info(s"buildAllRecords($datasetName) starting")
    module.fetchDataset(user, datasetName, optEtag).flatMap {
      case Right(dataset) => dataset match {
        case ds: MongoDBDataset => runMongo(user, filterFn, ds, strict)
        case ds: ETLDataset => runETL(user, filterFn, ds, strict)
        case ds: CachedDataset => runCached(user, filterFn, ds, strict)
      }
      case Left(response) => Task(response)
    }
  }

  def runETL(user: UserDB.User, filterFn: FilterDatasetByUser.Fn, ds: ETLDataset, strict: Boolean): Task[Builder.Response] =
    filterFn(ds).toListL.flatMap { userFilters =>
      val steps = AllHelper.buildPipeline(user, ds, userFilters, JsonParams.Empty)
      log.info(s"runETL steps are: $steps")
      // When no aggregation steps result, the chain output needs no further processing. Otherwise
      // it must first be written to a temp collection so that the steps can run as a Mongo
      // aggregation.
      if (steps.isEmpty) runETLChain(user, ds) else runETLBatch(user, ds, steps, strict)
    }

  def runETLChain(user: UserDB.User, ds: ETLDataset): Task[Builder.Response] = {
    val start = System.currentTimeMillis
    val etlHelper = module.etlHelper
    for {
      chainset <- etlHelper.getChainSet(user, ds.chainset)
      _ <- Task(log.info(s"buildAll runETLChain using chainset: ${chainset.name}"))
      chainSpec <- Task(ChainRunner.ChainIdSpec(chainset._id, ds.chain))
      // The chain is fed a single empty document. Its outputs are serialized with toJson, not with
      // the strict-aware converter, so strict has no effect on this route.
      result <- etlHelper.chainAPI.runChain(user, chainSpec, Observable.now(Document()))
        .map(doc => doc.toJson).toListL
        .map(list => {
          val stop = System.currentTimeMillis
          val json = list.mkString("[", ",\n", "]")
          log.info(s"buildAll(${user.name},${ds.chain}) via ETL completed. Elapsed time: ${stop - start}ms")
          Builder.JsonResponse(json, ds.etag)
        })
    } yield result
  }

  def runETLBatch(user: UserDB.User, ds: ETLDataset, steps: List[BsonDocument], strict: Boolean): Task[Builder.Response] = {
    val start = System.currentTimeMillis
    val etlHelper = module.etlHelper
    for {
      chainset <- etlHelper.getChainSet(user, ds.chainset)
      _ <- Task(log.info(s"buildAll runETLBatch using chainset: ${chainset.name}"))
      // writeToTemp yields a uuid naming the temp storage. toMongo then points a MongoDBDataset at
      // that storage inside tempDatabaseName.
      uuid <- etlHelper.writeToTemp(user, ChainRunner.ChainIdSpec(chainset._id, ds.chain), ambience.etl.EmptyJsonObject)
      mds <- Task(ds.toMongo(module.tempDatabaseName, uuid))
      // dropTemp is sequenced after the aggregation's reply, so it runs only if the aggregation
      // task succeeds.
      result <- runMongo(mds, steps, strict).flatMap(reply => etlHelper.dropTemp(user, uuid).map(_ => {
        val stop = System.currentTimeMillis
        log.info(s"buildAll(${user.name},${ds.chain}) via ETL completed. Elapsed time: ${stop - start}ms")
        reply
      }))
    } yield result
  }

  def runMongo(user: UserDB.User, filterFn: FilterDatasetByUser.Fn, ds: MongoDBDataset, strict: Boolean): Task[Builder.Response] =
    filterFn(ds).toListL.flatMap { userFilters =>
      val steps = AllHelper.buildPipeline(user, ds, userFilters, JsonParams.Empty)
      runMongo(ds, steps, strict)
    }

  def runMongo(ds: MongoDBDataset, steps: List[BsonDocument], strict: Boolean): Task[Builder.Response] =
    // A database name missing from databaseMap gives Builder.NotFound rather than a failed task.
    module.databaseMap.get(ds.database) match {
      case Some(database) => runMongo(ds, steps, database, strict)
      case None =>
        log.info(s"buildAllRecords(${ds.name}) database ${ds.database} not found")
        Task.now(Builder.NotFound)
    }

  def runMongo(ds: MongoDBDataset, steps: List[BsonDocument], database: MongoDatabase, strict: Boolean): Task[Builder.Response] = {
    val cltn = new RichMongoCollection(database.getCollection(ds.collection))
    runMongo(ds, steps, cltn, strict)
  }

  /**
   * The logged elapsed time covers both the aggregation and serialization. For example, two
   * documents become "[doc1,\ndoc2]", with each doc rendered according to strict.
   */
  def runMongo(ds: Dataset, steps: List[BsonDocument], cltn: RichMongoCollection, strict: Boolean): Task[Builder.Response] = {
    val start = System.currentTimeMillis
    cltn.aggregateO(steps*)
      .map(doc => bsonToJsonString(strict)(doc)).toListL
      .map(reply => {
        val response = Builder.JsonResponse(reply.mkString("[", ",\n", "]"), ds.etag)
        val stop = System.currentTimeMillis
        log.info(s"buildAllRecords(${ds.name}) completed. Elapsed time: ${stop - start}ms")
        response
      })
  }

  def runCached(user: UserDB.User, filterFn: FilterDatasetByUser.Fn, ds: CachedDataset, strict: Boolean): Task[Builder.Response] = {
    // select this cached dataset's entry before the shared base steps
    val document = BsonDocument("$match" -> BsonDocument("_id" -> BsonObjectId(ds.id)))
    // The $match goes first so the shared base steps and the user pipeline see only this dataset's
    // own entry in Collections.datasets.
    val baseSteps = document :: CachedHelper.BaseSteps
    filterFn(ds).toListL.flatMap { userFilters =>
      val steps = baseSteps ::: AllHelper.buildPipeline(user, ds, userFilters, JsonParams.Empty)
      runMongo(ds, steps, Collections.datasets, strict)
    }
  }

}
