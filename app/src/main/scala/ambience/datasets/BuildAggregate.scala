/*
 * Answers an aggregation request against a named dataset with a JSON array response. run fetches
 * the dataset and picks a path by its kind. An ETL dataset is first written to a temporary Mongo
 * collection that is dropped afterwards. A cached dataset is read from the shared datasets
 * collection, matched on its id. A Mongo dataset's database is looked up in databaseMap. All paths
 * end in the last runMongo overload, which builds the pipeline in a fixed order, preprocesses it
 * with user-aware lookups and turns each result document into JSON text.
 */
package ambience
package datasets

import api.ChainRunner.ChainIdSpec
import com.alvator.mongodb.{BsonUtils, JsonTransformer, RichMongoCollection}
import DatasetsModule._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import module.UserDB.User
import Builder._
import monix.eval.Task
import org.mongodb.scala.MongoDatabase
import org.mongodb.scala.bson.{BsonDocument, BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.model.Aggregates
import FilterDatasetByUser.Fn

import scala.collection.mutable.ListBuffer

class BuildAggregate(module: DatasetsModule) extends LoggingHelper2 {

  import module._

  implicit val scheduler: monix.execution.Scheduler = module.scheduler

  def run(user: User,
          filterFn: Fn,
          datasetName: String,
          json: Json,
          strict: Boolean): Task[Response] = {
    log.info(s"buildAggregate($datasetName) starting")
    val stepSequence = StepSequence.build(json)
    fetchDataset(user, datasetName, None).flatMap {
      case Right(dataset) => dataset match {
        case ds:MongoDBDataset => runMongo(user, filterFn, ds, stepSequence, strict)
        case ds:ETLDataset => runETL(user, filterFn, ds, stepSequence, strict)
        case ds:CachedDataset => runCached(user, filterFn, ds, stepSequence, strict)
      }
      // A failed fetch already carries its response, so it is returned unchanged without touching
      // any collection.
      case Left(response) => Task(response)
    }
  }

  def runETL(user: User, filterFn: Fn, ds: ETLDataset, stepSequence: StepSequence, strict: Boolean): Task[Response] = {
    import stepSequence.etlInjection
    val etlHelper = module.etlHelper
    for {
      chainset <- etlHelper.getChainSet(user, ds.chainset)
      // The returned uuid names the temporary collection that toMongo points the dataset at and
      // that dropTemp removes.
      uuid <- etlHelper.writeToTemp(user, ChainIdSpec(chainset._id, ds.chain), etlInjection)
      mds <- Task(ds.toMongo(tempDatabaseName, uuid))
      // guarantee runs dropTemp whether the aggregation succeeds, fails or is cancelled.
      result <- runMongo(user, filterFn, mds, stepSequence, strict).guarantee(etlHelper.dropTemp(user, uuid))
    } yield result
  }

  def runMongo(user: User, filterFn: Fn, ds: MongoDBDataset, stepSequence: StepSequence, strict: Boolean): Task[Response] = {
    log.info(s"buildAggregate(${ds.name},${ds.database},${ds.collection}) starting")
    log.debug(s"stepSequence: $stepSequence")
    // The filter stream is collected into a list because its documents go at the head of the
    // pipeline before any other stage.
    filterFn(ds).toListL.flatMap {
      userFilters =>
        databaseMap.get(ds.database) match {
          case Some(database) => runMongo(user, filterFn, ds, stepSequence, userFilters, database, strict)
          case None =>
            log.info(s"buildAggregate(${ds.name}) database ${ds.database} not found")
            // An unknown database name yields NotFound without running any query.
            Task.now(NotFound)
        }
    }
  }

  def runMongo(user: User,
               filterFn: Fn,
               ds: MongoDBDataset,
               stepSequence: StepSequence,
               userFilters: List[BsonDocument],
               database: MongoDatabase,
               strict: Boolean
              ): Task[Response] = {
    val cltn = new RichMongoCollection(database.getCollection(ds.collection))
    runMongo(user, filterFn, ds, stepSequence, userFilters, cltn, strict)
  }

  def runMongo(user: User,
               filterFn: Fn,
               ds: Dataset,
               stepSequence: StepSequence,
               userFilters: List[BsonDocument],
               cltn: RichMongoCollection, strict: Boolean
              ): Task[Response] = {
    val start = System.currentTimeMillis
    // Stage order is user filters, the dataset's filters as one $match, the dataset's own
    // aggregation, row security, the requested steps, one parameter step per injected value, and
    // finally hidden-field exclusion. Exclusion therefore acts on the output of every earlier
    // stage.
    val pipeline = new ListBuffer[BsonValue]()
    pipeline ++= userFilters
    if (ds.filters.nonEmpty) {
      pipeline += BsonUtils.toDocument(Aggregates.`match`(FilterManager.buildFilter(ds.filters)))
    }
    pipeline ++= ds.aggregation.map(json => BsonDocument(json.noSpaces))
    pipeline ++= RowSecurity(user, ds)
    pipeline ++= stepSequence.steps.map(j => BsonDocument(j.noSpaces))
    val lookupMap = buildLookupMap(stepSequence.etlInjection)
    // each injected ETL value is passed to the pipeline as a named parameter step
    lookupMap.foreach {
      kv =>
        pipeline += BsonDocument(
          "$elx-parameter" -> BsonDocument(
            "name" -> BsonString(kv._1),
            "value" -> JsonTransformer.toBson(kv._2)
          ))
    }
    ExcludeHiddenFields.from(ds) foreach pipeline.+=
    log.debug(s"built steps:\n${pipeline.map(_.toString).mkString("\n")}")
    val steps = PipelinePreprocessor.bson(pipeline.toList, lookup(user))
    log.debug(s"processed steps:\n${steps.map(_.toString).mkString("\n")}")
    // Documents are joined with ",\n" inside brackets. Two documents a and b give "[a,\nb]", and
    // no documents give "[]".
    cltn.aggregateO(steps*)
      .map(doc => bsonToJsonString(strict)(doc))
      .toListL
      .map {
        reply =>
          val response = JsonResponse(reply.mkString("[", ",\n", "]"), ds.etag)
          val stop = System.currentTimeMillis
          log.info(s"buildAggregate(${ds.name}) completed. ${reply.size} records. Elapsed time: ${stop - start}ms")
          response
      }.onErrorRecover {
      case ex =>
        log.error(s"Aggregation error: $ex")
        for ((step, idx) <- steps.map(_.toJson).zipWithIndex) log.info(s"Step $idx $step")
        BuildError("Aggregation Error: See server log for details")
    }
  }

  def lookup(user: User): PartialFunction[String, Json] = {
    // UserLookup is tried first, and ConfiguredLookup only answers keys that UserLookup does not
    // define.
    UserLookup(user) orElse PipelinePreprocessor.ConfiguredLookup
  }

  def buildLookupMap(json: Json): Map[String, Json] = {
    // An injection that is not a JSON object, such as null or an array, gives an empty map and so
    // adds no parameter steps.
    json.asObject.map(_.toMap).getOrElse(Map.empty)
  }

  def runCached(user: User, filterFn: Fn, ds: CachedDataset, stepSequence: StepSequence, strict: Boolean): Task[Response] = {
    import CachedHelper.BaseSteps
    log.info(s"buildAggregate(${ds.name}) starting")
    log.debug(s"stepSequence: $stepSequence")
    val document = BsonDocument("$match" -> BsonDocument("_id" -> BsonObjectId(ds.id)))
    // The id match and BaseSteps take the userFilters slot, so they lead the pipeline ahead of any
    // dataset filters and requested steps.
    val steps = document :: BaseSteps
    runMongo(user, filterFn, ds, stepSequence, steps, Collections.datasets, strict)
  }

}
