/*
 * Streams the result rows of a MongoDB aggregation over a named dataset and picks the source by
 * dataset kind. `run` fetches the dataset and dispatches on it. A Mongo dataset is aggregated from
 * its own collection. An ETL dataset first runs its chain into a temporary collection, which is
 * then aggregated as a Mongo dataset. A cached dataset is aggregated from its own record in the
 * datasets collection. All paths build their pipeline with `buildSteps`, and an aggregation
 * exception is logged step by step and ends as an empty stream.
 */
package ambience
package datasets

import scala.collection.mutable

import api.ChainRunner.ChainIdSpec
import datasets.FilterDatasetByUser.Fn
import module.UserDB.User

import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonUtils._
import com.alvator.mongodb.RichMongoCollection
import io.circe._
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala._
import org.mongodb.scala.bson.{BsonDocument, BsonObjectId, BsonValue}
import org.mongodb.scala.model.Aggregates._

class ObserveAggregate(module: DatasetsModule) extends LoggingHelper2 {
  implicit val scheduler: Scheduler = module.scheduler

  import module.{databaseMap, etlHelper, fetchDataset, tempDatabaseName}

  def run(
      user: User, filterFn: Fn, datasetName: String, params: Json, steps: List[Json]
    ): Observable[Document] = {
    log.info(s"observeAggregate($datasetName) starting")
    val jsonParams   = JsonParams(params)
    // The caller's steps are wrapped into one JSON array, and the resulting sequence also carries
    // the ETL injection used by `runETL`.
    val stepSequence = StepSequence.build(Json.fromValues(steps))

    Observable.from(fetchDataset(user, datasetName, None)) flatMap {
      case Right(ds: MongoDBDataset) => runMongo(user, filterFn, ds, jsonParams, stepSequence)
      case Right(ds: ETLDataset)     => runETL(user, filterFn, ds, jsonParams, stepSequence)
      case Right(ds: CachedDataset)  => runCached(user, filterFn, ds, jsonParams, stepSequence)
      // A failed dataset fetch becomes a stream error, not an empty result.
      case Left(err)                 => Observable.raiseError(new RuntimeException(s"observeAggregate($datasetName) failed: $err"))
    }
  }

  // Runs the ETL chain into a temporary collection, aggregates it, and drops the temporary collection once it completes, fails or is cancelled
  def runETL(
      user: User, filterFn: Fn, ds: ETLDataset, params: JsonParams, stepSequence: StepSequence
    ): Observable[Document] = {
    // With circe's deepMerge the caller's params win on conflicting keys, so injection {"a":1}
    // with params {"a":2} yields {"a":2}.
    val initJson = stepSequence.etlInjection deepMerge params.json
    Observable.from(etlHelper.getChainSet(user, ds.chainset)) flatMap { chainset =>
      Observable.fromTask(etlHelper.writeToTemp(user, ChainIdSpec(chainset._id, ds.chain), initJson)) flatMap { uuid =>
        // The ETL dataset is re-targeted at the temporary collection named by the uuid, so the
        // ordinary Mongo path can read the chain's output.
        Observable(ds.toMongo(tempDatabaseName, uuid)) flatMap { mds =>
          for {
            result <- runMongo(user, filterFn, mds, params, stepSequence) guarantee etlHelper.dropTemp(user, uuid)
          } yield {
            result
          }
        }
      }
    }
  }

  def runMongo(
      user: User, filterFn: Fn, ds: MongoDBDataset, params: JsonParams, stepSequence: StepSequence
    ): Observable[Document] = {
    log.info(s"observeAggregate(${ds.name},${ds.database},${ds.collection}) starting")
    log.debug(s"stepSequence: $stepSequence")

    def buildAggregate(userFilters: List[BsonDocument], database: MongoDatabase): Observable[Document] = {
      val cltn  = new RichMongoCollection(database.getCollection(ds.collection))
      val steps = buildSteps(user, ds, userFilters, params, stepSequence)

      // The steps are logged as indexed JSON so the failing stage can be found, and the subscriber
      // sees no rows rather than an error.
      cltn.aggregateO(steps*) onErrorRecoverWith {
        case ex: Exception =>
          log.error(s"Aggregation error: $ex")
          for ((step, idx) <- steps.map(_.toJson).zipWithIndex) log.info(s"Step $idx $step")
          Observable.empty
      }
    }
    // User filters are gathered into a list first, because `buildSteps` places them at the head of
    // the pipeline.
    Observable.from(filterFn(ds).toListL) flatMap { userFilters =>
      // A dataset naming an unknown database yields an empty stream.
      databaseMap get ds.database match {
        case Some(database) => buildAggregate(userFilters, database)
        case None =>
          log.info(s"buildAggregate(${ds.name}) database ${ds.database} not found")
          Observable.empty
      }
    }
  }

  def buildSteps(
      user: User, ds: Dataset, userFilters: List[BsonDocument], params: JsonParams, stepSequence: StepSequence
    ): List[BsonDocument] = {
    val pipeline = new mutable.ListBuffer[BsonValue]
    pipeline ++= userFilters
    // A $match stage is added only when the dataset defines filters.
    if (ds.filters.nonEmpty) pipeline += toDocument(`match`(FilterManager.buildFilter(ds.filters)))
    pipeline ++= (ds.aggregation map (j => BsonDocument(j.noSpaces)))
    pipeline ++= RowSecurity(user, ds)
    pipeline ++= (stepSequence.steps map (j => BsonDocument(j.noSpaces)))
    pipeline ++= PipelineSubstitution.paramDefinitions(params.json)
    // Hidden-field exclusion comes after the caller's steps and parameter definitions.
    ExcludeHiddenFields.from(ds) foreach (pipeline += _)
    log.debug("built steps:\n" + (pipeline map (_.toString) mkString "\n"))
    // Substitution and lookups happen here, on the assembled pipeline, after both debug dumps.
    val steps = PipelinePreprocessor.bson(pipeline.toList, lookup(user))
    log.debug("processed steps:\n" + (steps map (_.toString) mkString "\n"))

    steps
  }

  def lookup(user: User): PipelinePreprocessor.LookupFn =
    // `UserLookup` is tried first, and `ConfiguredLookup` handles what it does not.
    UserLookup(user) orElse PipelinePreprocessor.ConfiguredLookup

  def runCached(
      user: User, filterFn: Fn, ds: CachedDataset, params: JsonParams, stepSequence: StepSequence
    ): Observable[Document] = {
    log.info(s"observeAggregate(${ds.name}) starting")
    log.debug(s"stepSequence: $stepSequence")

    def buildAggregate(userFilters: List[BsonDocument]): Observable[Document] = {
      // The datasets collection holds every dataset, so the $match on this id narrows it to this
      // one record before the base steps and the normal pipeline run.
      val baseSteps = BsonDocument("$match" -> BsonDocument("_id" -> BsonObjectId(ds.id))) :: CachedHelper.BaseSteps
      val steps = baseSteps ::: buildSteps(user, ds, userFilters, params, stepSequence)

      Collections.datasets.aggregateO(steps*) onErrorRecoverWith {
        case ex: Exception =>
          log.error(s"Aggregation error: $ex")
          for ((step, idx) <- steps.map(_.toJson).zipWithIndex) log.info(s"Step $idx $step")
          Observable.empty
      }
    }
    Observable.from(filterFn(ds).toListL) flatMap buildAggregate
  }
}
