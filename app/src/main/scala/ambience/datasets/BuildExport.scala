/*
 * Builds a downloadable CSV or XLSX export of a dataset for a user. run fetches the dataset and
 * dispatches on its kind. ETL datasets are first written to a temporary collection, and cached
 * datasets are read from the datasets collection; all three kinds then share the Mongo path. That
 * path assembles an aggregation pipeline, preprocesses it with lookups, and streams every result
 * document into a format-specific builder whose output becomes the streamed response body.
 */
package ambience
package datasets

import module.UserDB.User

import org.bson.BsonDocument
import org.mongodb.scala.MongoDatabase
import org.mongodb.scala.bson.{
  BsonDocument => BsonDoc,
  BsonObjectId
}
import org.mongodb.scala.model.Aggregates
import monix.eval.Task

import api.ChainRunner.ChainIdSpec
import com.alvator.arch.{
  LoggingHelper2,
  MimeInfo,
  MimeType
}
import com.alvator.arch.MimeTypes.{CSV,XLSX}
import com.alvator.coredata.Data
import com.alvator.gravity.{Gravity,GravityResponse}
import com.alvator.mongodb.{BsonUtils,RichMongoCollection}

import Builder.{BuildError,NotFound,Response,StreamResponse}
import PipelinePreprocessor.LookupFn

class BuildExport(
  module: DatasetsModule
) extends LoggingHelper2 {
  def run(
    user:     User,
    filterFn: FilterDatasetByUser.Fn,
    request:  ExportRequest
  ): Task[Response] = {
    log.info(s"buildExport(${user.name},${request.dsId}) starting")
    log.info(s"buildExport full request: $request")

    // A Left from fetchDataset is already a complete response and is passed back unchanged.
    module.fetchDataset(user,request.dsId,None) flatMap {
      case Right(dataset) => dataset match {
        case ds: MongoDBDataset =>
          runMongo(user,filterFn,request,ds)
        case ds: ETLDataset =>
          runETL(user,filterFn,request,ds)
        case ds: CachedDataset =>
          runCached(user,filterFn,request,ds)
      }
      case Left(response) => Task(response)
    }
  }

  def runETL(
    user:     User,
    filterFn: FilterDatasetByUser.Fn,
    request:  ExportRequest,
    ds:       ETLDataset
  ): Task[Response] = {
    val start = System.currentTimeMillis
    val etlHelper = module.etlHelper

    for {
      chainset <- etlHelper.getChainSet(user,ds.chainset)
      _        <- Task(log.info(s"buildExport runETL using chainset: ${chainset.name}"))
      uuid     <- etlHelper.writeToTemp(
                    user,
                    ChainIdSpec(chainset._id,ds.chain),
                    request.stepSequence.etlInjection
                  )
      mds      <- Task(ds.toMongo(module.tempDatabaseName,uuid))
      // attempt captures success or failure so the temporary collection is dropped either way. A
      // failure of dropTemp itself is discarded, and Task.fromEither then re-raises the export's
      // own error or returns its response.
      result   <- runMongo(user,filterFn,request,mds).attempt flatMap { reply =>
                    // drop the temporary collection once the export has been built or has failed
                    etlHelper.dropTemp(user,uuid).attempt flatMap { _ =>
                      val stop = System.currentTimeMillis
                      log.info(
                        s"buildExport(${user.name},${request.dsId}) via ETL " +
                        s"completed. Elapsed time: ${stop - start}ms"
                      )
                      Task.fromEither(reply)
                    }
                  }
    } yield result
  }

  def runMongo(
    user:     User, 
    filterFn: FilterDatasetByUser.Fn, 
    request:  ExportRequest,
    ds:       MongoDBDataset
  ): Task[Response] = {
    // The per-user filter stages are collected into a list first. The dataset's database name is
    // then looked up in the module's map, and an unknown name yields NotFound.
    filterFn(ds).toListL flatMap { userFilters =>
      module.databaseMap.get(ds.database) match {
        case Some(database) =>
          runMongo(user,filterFn,request,ds,userFilters,database)
        case None => {
          log.info(s"buildExport(${request.dsId}) database ${ds.database} not found")
          Task.now(NotFound)
        }
      }
    }
  }

  def runMongo(
    user:        User, 
    filterFn:    FilterDatasetByUser.Fn, 
    request:     ExportRequest,
    ds:          MongoDBDataset,
    userFilters: List[BsonDocument],
    database:    MongoDatabase
  ): Task[Response] = {
    val cltn = new RichMongoCollection(database.getCollection(ds.collection))

    runMongo(user,filterFn,request,ds,userFilters,cltn)
  }

  def runMongo(
    user:        User, 
    filterFn:    FilterDatasetByUser.Fn, 
    request:     ExportRequest,
    ds:          Dataset,
    userFilters: List[BsonDocument],
    cltn:        RichMongoCollection
  ): Task[Response] = {
    val start = System.currentTimeMillis
    // Stages run in the order they are appended: user filters, then one $match built from the
    // dataset filters, then the dataset aggregation, export and request steps, and finally the
    // hidden-field exclusion after all of them.
    val pipeline = scala.collection.mutable.ListBuffer.empty[BsonDocument]

    pipeline ++= userFilters

    if (ds.filters.nonEmpty) {
      pipeline += BsonUtils.toDocument(
        Aggregates.`match`(FilterManager.buildFilter(ds.filters))
      )
    }

    // Each JSON value is rendered compactly and parsed back as a BSON document stage.
    pipeline ++= (ds.aggregation map { j => BsonDoc(j.noSpaces) })
    pipeline ++= (ds.`export` map { j => BsonDoc(j.noSpaces) })
    pipeline ++= (request.stepSequence.steps map { j => BsonDoc(j.noSpaces) })

    ExcludeHiddenFields.from(ds) foreach { pipeline += _ }

    getExportBuilder(
      request.dsId,
      MimeType(request.mimeType),
      ds.schema,
      request.columns
    ) match {
      case Some(builder) => {
        // The assembled pipeline passes through the preprocessor with this user's lookup before it
        // is sent to the collection.
        val steps = PipelinePreprocessor.bson(pipeline.toList,lookup(user))

        // Every aggregated document is added to the builder. The response, with its content type
        // and attachment filename, is created only after the whole stream has been consumed, so
        // buildSource sees the complete data.
        cltn.aggregateO(steps*)
          .foreachL { builder.add(_) }
          .map { _ =>
            val stop = System.currentTimeMillis
            log.info(
              s"buildExport(${user.name},${request.dsId}) completed. " +
              s"Elapsed time: ${stop - start}ms"
            )

            StreamResponse(
              Gravity.Header("Content-Type",builder.contentType) ::
                GravityResponse.ContentDisposition.attachment(
                  getFilename(request)
                ) :: Nil,
              builder.buildSource()
            )
          }
      }
      case None =>
        Task.now(BuildError("Unsupported export format"))
    }
  }

  /**
   * UserLookup for this user is consulted first, with ConfiguredLookup as the fallback.
   */
  def lookup(user: User): LookupFn =
    UserLookup(user) orElse PipelinePreprocessor.ConfiguredLookup

  def runCached(
    user:     User,
    filterFn: FilterDatasetByUser.Fn,
    request:  ExportRequest,
    ds:       CachedDataset
  ): Task[Response] = {
    // The $match on the cached dataset's id is prepended to the base steps. The combined list
    // takes the place of the user filters, so filterFn is not applied on this path.
    val steps = CachedHelper.BaseSteps.::(
      BsonDoc("$match" -> BsonDoc("_id" -> BsonObjectId(ds.id)))
    )

    runMongo(
      user,
      filterFn,
      request,
      ds,
      steps,
      Collections.datasets
    )
  }

  /**
   * A non-blank title is trimmed and used as the base name. For example, Some("  Sales ") becomes
   * "Sales". If there is no title or it is blank, the dataset id is used with colons replaced, so
   * "a:b" becomes "a_b". The extension for the MIME type is appended.
   */
  def getFilename(request: ExportRequest): String = {
    val base = request.title.flatMap(opts) getOrElse request.dsId.replace(":","_")
    s"${base}.${MimeInfo.extension(MimeType(request.mimeType))}"
  }

  def opts(s: String): Option[String] = {
    val test = s.trim
    if (test.nonEmpty) Some(test)
    else None
  }

  def getExportBuilder(
    datasetName: String,
    mimeType:    MimeType,
    schema:      Data.Schema,
    cols:        List[ExportColumn]
  ): Option[ExportBuilder] = {
    // Only CSV and XLSX get a builder. Any other type is logged and yields None, which runMongo
    // turns into a BuildError.
    mimeType match {
      case CSV  => Some(new ExportCSV(schema,cols))
      case XLSX => Some(new ExportXLSX(datasetName,schema,cols))
      case _ => {
        log.warn(s"Unsupported export format: ${mimeType.value}")
        None
      }
    }
  }
}
