package ambience.datasets

import ambience.api.ChainRunner.ChainIdSpec
import ambience.datasets.FilterDatasetByUser.Fn
import ambience.module.UserDB.User
import ambience.datasets.AllHelper.buildPipeline
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDocument, BsonObjectId}
import org.mongodb.scala.bson.collection.immutable.Document

/** Perform an aggregation based on provided Dataset
  */
class ObserveAll(module: DatasetsModule) extends LoggingHelper2 {
  implicit val scheduler: Scheduler = module.scheduler

  /** @param user      the user who calls the method
    * @param filterFn  generates filter for user
    * @param datasetName the dataset name
    * @param params    parameters in JSON format
    * @return Observable of Documents
    */
  def run(user: User, filterFn: Fn, datasetName: String, params:Json): Observable[Document] = {
    log.info(s"observeAllRecords($datasetName) starting")
    val jsonParams  = JsonParams(params)
    Observable.from(module.fetchDataset(user, datasetName, None)).flatMap {
      case Right(ds: MongoDBDataset) => runMongo(user, filterFn, ds, jsonParams)
      case Right(ds: ETLDataset)     => runETL(user, filterFn, ds, jsonParams)
      case Right(ds: CachedDataset)  => runCached(user, filterFn, ds, jsonParams)
      // A fetch failure ends the stream with an error, so callers can tell it apart from a
      // dataset with no rows.
      case Left(err) => Observable.raiseError(new RuntimeException(s"observeAllRecords($datasetName) failed: $err"))
    }
  }

  /** @param user       the user who calls the method
    * @param filterFn   generates filter for user
    * @param ds         the dataset being observed
    * @param params     parameters in JSON format
    * @return           Observable of Documents
    */
  private def runETL(user: User, filterFn: Fn, ds: ETLDataset, params: JsonParams): Observable[Document] =
    // The user filter stream must complete before the pipeline is built, because all filters are
    // gathered into one list first.
    Observable.fromTask(filterFn(ds).toListL).flatMap { userFilters =>
      val steps = buildPipeline(user, ds, userFilters, params)
      log.info(s"runETL steps are: ${steps}")
      // An empty pipeline lets the chain output stream straight back. Any filter or step needs the
      // output written to a temp collection first, so it can be aggregated there.
      if (steps.isEmpty)
        runETLChain(user, ds, params)
      else
        runETLBatch(user, ds, steps, params)
    }

  /** @param user       the user who calls the method
    * @param ds         the ETLDataset being observed
    * @param params     parameters in JSON format
    * @return           Observable of Documents
    */
  private def runETLChain(user: User, ds: ETLDataset, params: JsonParams): Observable[Document] = {
    log.info(s"runETLChain with params ${params.json.noSpaces}")
    val start = System.currentTimeMillis()
    val etlHelper = module.etlHelper
    import etlHelper.chainAPI
    val ret = for {
      chainset <- Observable.fromTask(etlHelper.getChainSet(user, ds.chainset))
      _ <- Observable(log.info(s"runETLChain using chainset: ${chainset.name}"))
      chainSpec <- Observable(ChainIdSpec(chainset._id, ds.chain))
      // The params JSON becomes the single input document of the chain, by rendering it to a
      // string and parsing it as a BSON Document.
      result <- chainAPI.runChain(user, chainSpec, Observable.now(org.mongodb.scala.bson.collection.immutable.Document(params.json.noSpaces)))
    } yield result

    // The elapsed time starts when run builds the observable, not at subscription, so it includes
    // any delay before subscribing.
    ret.doOnComplete(monix.eval.Task{
      val stop = System.currentTimeMillis()
      log.info(s"runETLChain(${user.name},${ds.chain}) observable completed. Elapsed time: ${stop-start}ms")
    })
  }

  /** @param user       the user who calls the method
    * @param ds         the ETLDataset being observed
    * @param steps      pipeline steps for the aggregation
    * @param params     parameters in JSON format
    * @return           Observable of Documents
    */
  private def runETLBatch(user: User, ds: ETLDataset, steps: List[BsonDocument], params: JsonParams)
      : Observable[Document] = {
    log.info(s"runETLBatch with params ${params.json.noSpaces}")
    val etlHelper = module.etlHelper
    for {
      chainset <- Observable.from(etlHelper.getChainSet(user, ds.chainset))
      uuid     <- Observable.fromTask(etlHelper.writeToTemp(user, ChainIdSpec(chainset._id, ds.chain), params.json))
      // Points a MongoDB dataset at the temp collection holding this run's chain output.
      mds      <- Observable(ds.toMongo(module.tempDatabaseName, uuid))
      // The temp collection named by uuid is dropped once the aggregation over it completes,
      // fails or is cancelled.
      result   <- runMongo(mds, steps).guarantee(etlHelper.dropTemp(user, uuid))
    } yield result
  }

  /** @param user       the user who calls the method
    * @param filterFn   generates filter for user
    * @param ds         the MongoDBDataset being observed
    * @param params     parameters in JSON format
    * @return           Observable of Documents
    */
  private def runMongo(user: User, filterFn: Fn, ds: MongoDBDataset, params: JsonParams)
      : Observable[Document] = {
    log.info(s"runMongo with params ${params.json.noSpaces}")
    Observable.fromTask(filterFn(ds).toListL).flatMap{ userFilters =>
      val steps = buildPipeline(user, ds, userFilters, params)
      runMongo(ds, steps)
    }
  }

  /** @param ds    the MongoDBDataset being observed
    * @param steps pipeline steps for the aggregation
    * @return      Observable of Documents
    */
  private def runMongo(ds: MongoDBDataset, steps: List[BsonDocument]): Observable[Document] = {
    module.databaseMap.get(ds.database) match {
      case Some(database) =>
        val cltn = new RichMongoCollection(database.getCollection(ds.collection))
        cltn.aggregateO(steps*)
      case None =>
        // An unknown database name yields an empty result, not an error.
        log.info(s"observeAllRecords(${ds.name}) database ${ds.database} not found")
        Observable.empty
    }
  }

  /** @param user       the user who calls the method
    * @param filterFn   generates filter for user
    * @param ds         the CachedDataset being observed
    * @param params     parameters in JSON format
    * @return           Observable of Documents
    */
  private def runCached(user: User, filterFn: Fn, ds: CachedDataset, params: JsonParams)
      : Observable[Document] = {
    import Collections.datasets
    log.info(s"runCached with params ${params.json.noSpaces}")

    // The $match on this dataset's id comes first, so the shared datasets collection is narrowed
    // to this one entry before the base steps and built pipeline run.
    val baseSteps = BsonDocument("$match" -> BsonDocument("_id" -> BsonObjectId(ds.id))) :: CachedHelper.BaseSteps
    Observable.fromTask(filterFn(ds).toListL).flatMap { userFilters =>
      val steps = baseSteps ::: AllHelper.buildPipeline(user, ds, userFilters, params)
      datasets.aggregateO(steps*)
    }
  }
}
