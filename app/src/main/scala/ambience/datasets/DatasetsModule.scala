/*
 * Turns stored dataset definitions, which are MongoDB documents, into typed MongoDB, ETL or cached
 * dataset values, and renders BSON as relaxed or extended JSON text. The class wires up the
 * datasets module: it reads limits and database names from configuration, builds the map of
 * reachable databases, registers itself and its API with Elixir, and combines the auth, common and
 * per-user document routes. Record, aggregate and export requests go to builder classes together
 * with a per-user dataset filter, and every Builder.Response is turned into a GravityResponse with
 * status and headers. Loading a dataset applies the user's access filter plus name and enabled
 * checks, and answers NotModified when the client's etag matches the stored one. Pipelines
 * containing $out or $merge are refused for schema inference.
 */
package ambience
package datasets

import api.{ChainRunner, Datasets}
import module.{Module, ProjectConfig, RouteHelper}
import module.UserDB.User

import com.alvator.api.AuditAPI.{Component, AuditAppender}
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2}
import com.alvator.coredata.Data
import com.alvator.coredata.Data.{Field, FieldProperties, Schema}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse.{Json => PlayJson, Text}
import com.alvator.gravity._
import com.alvator.mongodb.{BsonTransform, FindOptions, MongoDB, RichMongoDatabase}
import com.alvator.webserver.WebReply

import scala.jdk.CollectionConverters._
import scala.util.Try

import io.circe._
import io.circe.parser.decode
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.bson._
import org.bson.json.JsonWriterSettings
import org.mongodb.scala.MongoDatabase
import org.mongodb.scala.bson.BsonObjectId
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters.and
import org.mongodb.scala.model.Projections.exclude

import framework.MongoDBConnectionPool
import RouteHelper.withModUser

object DatasetsModule extends LoggingHelper2 {
  implicit val scheduler: Scheduler = SystemScheduler.global
  /**
   * Uses mongoJsonWriterSettings below, so 64-bit integers and decimals come out as plain numbers
   * and dates as {"$date": epoch millis}.
   */
  def bsonToJson(document: Document): String = document.toJson(mongoJsonWriterSettings)

  def bsonToJsonObj(document: BsonValue): Json = BsonTransform.toJson(document)

  /**
   * EXTENDED mode keeps BSON type wrappers, so a 64-bit value 5 is written as {"$numberLong": "5"}
   * instead of 5.
   */
  def bsonToStrictJson(document: Document): String = document.toJson(StrictJsonWriterSettings)

  /**
   * Callers pass the strict flag straight through from a request variant; true gives extended
   * JSON, false gives the relaxed form.
   */
  def bsonToJsonString(strict: Boolean)(doc: Document): String = {
    if (strict) {
      bsonToStrictJson(doc)
    } else {
      bsonToJson(doc)
    }
  }

  /**
   * The stored datasetType string selects the parser. A missing type, a non-string type or an
   * unknown value gives None, and callers treat that as an unloadable dataset.
   */
  def toDataset(doc: Document): Option[Dataset] = {
    doc.get[BsonString]("datasetType").map(_.getValue) match {
      case Some(DSType.MongoDB)	=> toMongoDBDataset(doc)
      case Some(DSType.ETL)	=> toETLDataset(doc)
      case Some(DSType.Cached)	=> toCachedDataset(doc)
      case _			=> None
    }
  }

  /**
   * Each `<-` field is required: if it is missing, or stored under a different BSON type, the
   * whole result is None. The `=` fields are optional and take defaults.
   */
  def toMongoDBDataset(doc: Document): Option[MongoDBDataset] = {
    for {
      // A document without _id gets a freshly generated ObjectId, so unsaved definitions such as
      // those sent to testAggregate still parse.
      id 	  <- Some(doc.get[BsonObjectId]("_id").getOrElse(BsonObjectId()).getValue.toHexString)
      name 	  <- doc.get[BsonString]("name").map(_.getValue)
      description <- doc.get[BsonString]("description").map(_.getValue)
      enabled 	  <- doc.get[BsonBoolean]("enabled").map(_.getValue)
      datasetType <- doc.get[BsonString]("datasetType").map(_.getValue)
      database 	  <- doc.get[BsonString]("database").map(_.getValue)
      collection  <- doc.get[BsonString]("collection").map(_.getValue)
      // ETag returns an Option, so a stored string it rejects counts the same as having no etag.
      etag	   = doc.get[BsonString]("etag").flatMap(s => ETag(s.getValue))
      // The filters array itself is required, but malformed entries inside it are dropped one by
      // one without failing the dataset.
      filters	  <- doc.get[BsonArray]("filters").map(_.getValues.asScala.flatMap(buildFilter).toList)
      // The aggregation is stored as JSON text, not as a BSON array, and is parsed by
      // buildAggregation; a missing field gives an empty pipeline.
      aggregation  = doc.get[BsonString]("aggregation").map(buildAggregation).getOrElse(List())
      exportValue  = doc.get[BsonString]("export").map(buildAggregation).getOrElse(List())
      // An absent rowSecurity becomes the empty string, not None.
      rowSecurity  = doc.get[BsonString]("rowSecurity").map(_.getValue()).getOrElse("")
      schema 	  <- buildSchema(doc)
      labels	   = buildLabels(doc)
    } yield {
      MongoDBDataset(id, name, description, enabled, datasetType, database, collection, etag, filters,
        aggregation, exportValue, rowSecurity, schema, labels)
    }
  }

  /**
   * Returns None only when the schema array is absent; items buildSchemaItem rejects are dropped,
   * so Some(Schema(Nil)) is possible.
   */
  def buildSchema(doc: Document): Option[Schema] = {
    doc.get[BsonArray]("schema").map(array => Schema(array.getValues().asScala.flatMap(buildSchemaItem).toList))
  }

  /**
   * Non-string entries are skipped and duplicates collapse in the Set; a missing array gives an
   * empty set.
   */
  def buildLabels(doc: Document): Set[String] = {
    doc.get[BsonArray]("labels")
      .map(_.getValues.asScala.flatMap(buildLabel).toSet)
      .getOrElse(Set.empty[String])
  }

  def buildLabel(bv: BsonValue): Option[String] = bv match {
    case bvs: BsonString => Some(bvs.getValue)
    case _		 => None
  }

  /**
   * Same rules as toMongoDBDataset, but chainset and chain are required instead of database and
   * collection, and there is no rowSecurity.
   */
  def toETLDataset(doc: Document): Option[ETLDataset] = {
    for {
      id	   <- Some(doc.get[BsonObjectId]("_id").getOrElse(BsonObjectId()).getValue.toHexString)
      name	   <- doc.get[BsonString]("name").map(_.getValue)
      description  <- doc.get[BsonString]("description").map(_.getValue)
      enabled	   <- doc.get[BsonBoolean]("enabled").map(_.getValue)
      datasetType  <- doc.get[BsonString]("datasetType").map(_.getValue)
      chainset	   <- doc.get[BsonString]("chainset").map(_.getValue)
      chain	   <- doc.get[BsonString]("chain").map(_.getValue)
      etag	    = doc.get[BsonString]("etag").flatMap(s => ETag(s.getValue))
      filters 	   <- doc.get[BsonArray]("filters").map(_.getValues.asScala.flatMap(buildFilter).toList)
      aggregation   = doc.get[BsonString]("aggregation").map(buildAggregation).getOrElse(List())
      exportValue   = doc.get[BsonString]("export").map(buildAggregation).getOrElse(List())
      schema 	   <- buildSchema(doc)
      labels	    = buildLabels(doc)
    } yield {
      ETLDataset(id, name, description, enabled, datasetType, chainset, chain, etag, filters,
        aggregation, exportValue, schema, labels)
    }
  }

  def toCachedDataset(doc: Document): Option[CachedDataset] = {
    for {
      id	   <- Some(doc.get[BsonObjectId]("_id").getOrElse(BsonObjectId()).getValue.toHexString)
      name	   <- doc.get[BsonString]("name").map(_.getValue)
      description  <- doc.get[BsonString]("description").map(_.getValue)
      enabled	   <- doc.get[BsonBoolean]("enabled").map(_.getValue)
      datasetType  <- doc.get[BsonString]("datasetType").map(_.getValue)
      // Only a 32-bit int is read; an absent value, or one stored under another numeric type,
      // yields 0.
      recordCount   = doc.get[BsonInt32]("recordCount").map(_.getValue.toInt).getOrElse(0)
      etag	    = doc.get[BsonString]("etag").flatMap(s => ETag(s.getValue))
      filters 	   <- doc.get[BsonArray]("filters").map(_.getValues.asScala.flatMap(buildFilter).toList)
      aggregation   = doc.get[BsonString]("aggregation").map(buildAggregation).getOrElse(List())
      exportValue   = doc.get[BsonString]("export").map(buildAggregation).getOrElse(List())
      schema 	   <- buildSchema(doc)
      labels	    = buildLabels(doc)
    } yield {
      CachedDataset(id, name, description, enabled, datasetType, recordCount, etag, filters,
        aggregation, exportValue, schema, labels)
    }
  }

  /**
   * The trim only decides emptiness, while the untrimmed text is what gets decoded.
   * "[{\"$match\":{}}]" gives one stage; "{}" is not an array, so it logs a warning and gives Nil;
   * a blank string gives Nil with no warning.
   */
  def buildAggregation(json: BsonString): List[Json] = {
    val agg = json.getValue.trim
    if (agg.nonEmpty) {
      decode[List[Json]](json.getValue) match {
        case Right(listJson) => listJson
        case Left(msg)	     =>
          log.warn(s"Can't parse aggregation: ${json.getValue}: $msg")
          List()
      }
    } else {
      List()
    }
  }

  /**
   * Non-document values, and documents lacking any one of the four string fields, give None. The
   * value stays a string even when dataType names a number.
   */
  def buildFilter(bv: BsonValue): Option[FilterItem] = {
    val optDoc = if (bv.isDocument) {
      Some(Document(bv.asDocument))
    } else {
      None
    }
    for {
      doc      <- optDoc
      name     <- doc.get[BsonString]("name").map(_.getValue)
      op       <- doc.get[BsonString]("op").map(_.getValue)
      dataType <- doc.get[BsonString]("dataType").map(_.getValue)
      value    <- doc.get[BsonString]("value").map(_.getValue)
    } yield {
      FilterItem(name, op, dataType, value)
    }
  }

  /**
   * The field is dropped when its properties subdocument is missing or fails to decode; the
   * dataType string goes through Data.fromId as is.
   */
  def buildSchemaItem(bv: BsonValue): Option[Field] = {
    val optDoc = if (bv.isDocument) {
      Some(Document(bv.asDocument))
    } else {
      None
    }
    for {
      doc        <- optDoc
      name       <- doc.get[BsonString]("name").map(_.getValue)
      dataType   <- doc.get[BsonString]("dataType").map(_.getValue).map(Data.fromId)
      properties <- doc.get[BsonDocument]("properties").flatMap(buildFieldProperties)
    } yield {
      Field(name, dataType, properties)
    }
  }

  def buildFieldProperties(bv: BsonValue): Option[FieldProperties] = {
    // Round-trips the subdocument through relaxed JSON text so circe's FieldProperties decoder can
    // read it; a decode failure becomes None. asDocument requires a document, which the
    // BsonDocument lookup in buildSchemaItem guarantees.
    decode[FieldProperties](bsonToJson(Document(bv.asDocument))).toOption
  }

    // Relaxed output for circe consumers: numbers stay bare JSON numbers, decimals are written
    // through doubleValue, and dates become an object holding epoch milliseconds.
    val mongoJsonWriterSettings: JsonWriterSettings = JsonWriterSettings.builder
      .int64Converter((value: java.lang.Long, writer: org.bson.json.StrictJsonWriter) => writer.writeNumber(value.toString))
      .decimal128Converter((value: org.bson.types.Decimal128, writer: org.bson.json.StrictJsonWriter) => writer.writeNumber(value.doubleValue.toString))
      .dateTimeConverter((value: java.lang.Long, writer: org.bson.json.StrictJsonWriter) => {
        writer.writeStartObject()
        writer.writeNumber("$date", value.toString)
        writer.writeEndObject()
      }).build

    val StrictJsonWriterSettings: JsonWriterSettings = JsonWriterSettings.builder()
      .outputMode(org.bson.json.JsonMode.EXTENDED).build()

}

class DatasetsModule(val projectConfig: ProjectConfig, val auditAppender: AuditAppender,
  val webReply: WebReply, val clock: com.alvator.arch.Clock, val mongoDB: MongoDB) extends Module with LoggingHelper2 {

  /**
   * Serves as the module id for withModUser, the audit component and the url prefix.
   */
  val id = "datasets"
  val name = "Datasets"
  val url: String = s"$id/index.html"

  /**
   * Built before the registrations below so the Datasets registration receives this instance.
   */
  val datasetsAPI = new DatasetsAPI(this)

  Elixir.registerInstance[DatasetsModule](this)
  Elixir.registerInstance[Datasets](datasetsAPI)
  implicit val scheduler: Scheduler = SystemScheduler.global

  import FilterDatasetByUser.Fn
  import GravitySystem._

  val workgroupSupport = new WorkgroupSupport(this)
  ArtifactSupplier.register()

  lazy val AuditComponent = Component(id, "main")
  lazy val datasetManager = new DatasetManager(this)
  lazy val docRoute = new DatasetRoute(datasetManager)
  lazy val etagManager = new ETagManager(this)

  /**
   * Resolved once on first use: when the Elixir lookup throws, the Default filter is used, and the
   * chosen filter's name is logged either way.
   */
  lazy val filterDatasetByUser: FilterDatasetByUser = {
    val ret = Try {
      Elixir.get[FilterDatasetByUser]
    }.getOrElse(FilterDatasetByUser.Default)
    log.info(s"Using FilterDatasetByUser: ${ret.getFilterName}")
    ret
  }

  /**
   * getFilter(user) runs each time the returned function is applied to a dataset, not once when
   * the function is created.
   */
  def filterDatasetFn(user: User): Fn = ds => filterDatasetByUser.getFilter(user)(ds)
  
  /**
   * Configuration values are read once, when the module is constructed.
   */
  val datasetsDbNames: List[String] = {
    mongoDB.sysConfig.config.getStringList("ambience.datasets.databases").asScala.toList
  }

  val DefaultLimit: Int = mongoDB.sysConfig.config.getInt("ambience.datasets.analysis.limit")
  val ChoicesLimit: Int = mongoDB.sysConfig.config.getInt("ambience.datasets.choices.limit")
  val MaxStringLength: Int = mongoDB.sysConfig.config.getInt("ambience.datasets.choices.max-string-length")
  /**
   * Decides whether databaseMap may fall back to a direct client database when the connection pool
   * has no entry.
   */
  val HardenedMapping: Boolean = mongoDB.sysConfig.config.getBoolean("ambience.datasets.hardened-database-mapping")

  /**
   * The temp database is always mapped but left out of buildCollectionNames.
   */
  val tempDatabaseName: String = mongoDB.temp.name

  lazy val chainAPI: ChainRunner = Elixir.get[ChainRunner]
  lazy val etlHelper: ETLHelper = new ETLHelper(this, chainAPI, mongoDB)

  /**
   * Reads collections from each mapped database except temp. A database whose listing fails logs a
   * warning and adds nothing, so one failure doesn't fail the reply. Results are grouped by
   * database name into a JSON object.
   */
  def buildCollectionNames(): Task[GravityResponse] = {
    Observable.fromIterable(databaseMap - tempDatabaseName).flatMap { case (name, db) =>
      new RichMongoDatabase(db).listCollectionNamesO().map(cs => (name, cs)).map { cs =>
        cs
      }.onErrorRecoverWith { case ex =>
        log.warn(s"Cannot read collections for $name: $ex")
        Observable.empty
      }
    }.toListL.map(_.groupBy(_._1)).map(_.map { case (k, v) =>
      k -> v.map(_._2)
    }).map { m =>
      GravityResponse.json(m.asJson)
    }
    
  }

  /**
   * The etag variants run BuildAll, so a matching etag can give 304; the Strict twin differs only
   * in strict = true.
   */
  def buildRecords(user: User, datasetName: String, optEtag: Option[ETag]): Task[GravityResponse] = {
    (new BuildAll(this)).run(user, filterDatasetFn(user), datasetName, optEtag, strict = false).map(toGravityResponse)
  }

  def buildRecordsStrict(user: User, datasetName: String, optEtag: Option[ETag]): Task[GravityResponse] = {
    (new BuildAll(this)).run(user, filterDatasetFn(user), datasetName, optEtag, strict = true).map(toGravityResponse)
  }

  def buildRecords(user: User, datasetName: String, params: Json): Task[GravityResponse] = {
    // ObserveAll.run is called inside Task, so it only runs when the Task runs. Its document
    // stream is sent as newline-delimited relaxed JSON.
    Task(toGravityResponse((new ObserveAll(this)).run(user, filterDatasetFn(user), datasetName, params)))
  }

  def buildRecordsStrict(user: User, datasetName: String, params: Json): Task[GravityResponse] = {
    Task(toStrictGravityResponse((new ObserveAll(this)).run(user, filterDatasetFn(user), datasetName, params)))
  }

  def buildAggregate(user: User, datasetName: String, json: Json): Task[GravityResponse] = {
    (new BuildAggregate(this)).run(user, filterDatasetFn(user), datasetName, json, strict = false).map(toGravityResponse) 
  }

  def buildAggregateStrict(user: User, datasetName: String, json: Json): Task[GravityResponse] = {
    (new BuildAggregate(this)).run(user, filterDatasetFn(user), datasetName, json, strict = true).map(toGravityResponse) 
  }

  /**
   * Parses an unsaved dataset definition from the request body with the same rules as stored ones
   * and runs it with an empty StepSequence. A body missing a required field gives a 400 "Can't
   * parse Dataset".
   */
  def testAggregate(user: User, json: Json): Task[GravityResponse] = {
    DatasetsModule.toDataset(Document(json.noSpaces)) match {
      case Some(dataset: MongoDBDataset) =>
        (new BuildAggregate(this)).runMongo(user, filterDatasetFn(user),
          dataset, StepSequence(), strict = false).map(toGravityResponse)
      case Some(dataset: ETLDataset) =>
        (new BuildAggregate(this)).runETL(user, filterDatasetFn(user),
          dataset, StepSequence(), strict = false).map(toGravityResponse) 
      case Some(dataset: CachedDataset) =>
        (new BuildAggregate(this)).runCached(user, filterDatasetFn(user),
          dataset, StepSequence(), strict = false).map(toGravityResponse) 
      case None	=>
        log.warn(s"testAggregate can't parse dataset ${json.spaces2}")
        Task.now(toGravityResponse(Builder.BuildError("Can't parse Dataset")))
    }
  }

  /**
   * Like testAggregate, but the dataset's own export pipeline is passed as the steps to run.
   */
  def testExport(user: User, json: Json): Task[GravityResponse] = {
    DatasetsModule.toDataset(Document(json.noSpaces)) match {
      case Some(dataset: MongoDBDataset) =>
        val buildAggregate = (new BuildAggregate(this))
        val exportSteps: Vector[Json] = dataset.`export`.toVector
        buildAggregate.runMongo(user, filterDatasetFn(user), dataset,
          StepSequence(steps = exportSteps), strict = false).map(toGravityResponse)
      case Some(dataset: ETLDataset) =>
        val buildAggregate = (new BuildAggregate(this))
        val exportSteps: Vector[Json] = dataset.`export`.toVector
        buildAggregate.runETL(user, filterDatasetFn(user), dataset,
          StepSequence(steps = exportSteps), strict = false).map(toGravityResponse)
      case Some(dataset: CachedDataset) =>
        val buildAggregate = (new BuildAggregate(this))
        val exportSteps: Vector[Json] = dataset.`export`.toVector
        buildAggregate.runCached(user, filterDatasetFn(user), dataset,
          StepSequence(steps = exportSteps), strict = false).map(toGravityResponse)
      case None	=>
        log.warn(s"testExport can't parse dataset ${json.spaces2}")
        Task.now(toGravityResponse(Builder.BuildError("Can't parse Dataset")))
    }
  }

  def buildExport(user: User, request: ExportRequest): Task[GravityResponse] = {
    (new BuildExport(this)).run(user, filterDatasetFn(user), request).map(toGravityResponse)
  }

  def fetchDataset(user: User, datasetName: String, optEtag: Option[ETag]): Task[Either[Builder.Response, Dataset]] = {
    // Access filter, name and enabled = true are ANDed together, and the records field is excluded
    // from the result. Only the first matching document is used.
    val filters = DatasetAccessFilter.getAccessFilter(user) ++
      List(Filters.eq("name", datasetName), Filters.eq("enabled", true))
    val excludeRecords = exclude("records")

    datasetManager.cltn.findO(and(filters: _*), FindOptions(Some(excludeRecords))).toListL.map { docs =>
      docs.headOption match {
        case Some(doc) =>
          DatasetsModule.toDataset(doc) match {
            // NotModified needs a stored etag equal to the client's. With stored "a" and client
            // "a" the result is 304; with no stored etag, Right is always returned, even when the
            // client sent None.
            case Some(ds) if ds.etag.isDefined && ds.etag == optEtag =>
              Left(Builder.NotModified)
            case Some(ds) =>
              Right(ds)
            // A document was found but failed toDataset, so the caller sees NotFound, the same as
            // a missing dataset.
            case _ =>
              log.warn(s"buildRecords future dataset $datasetName loading error")
              Left(Builder.NotFound)
          }
        case _ =>
          log.info(s"buildRecords future dataset $datasetName not found")
          Left(Builder.NotFound)
      }
    }
  }

  def bumpETag(user: User, dsId: String): Task[GravityResponse] = {
    etagManager.bumpETagById(user, dsId).map(GravityResponse.text)
  }

  def deleteETag(user: User, dsId: String): Task[GravityResponse] = {
    etagManager.deleteETagById(user, dsId).map {
      // A false result from deleteETagById becomes a 404.
      case true  => GravityResponse()
      case false => NotFoundResponse()
    }
  }

  def getETag(user: User, dsId: String): Task[GravityResponse] = {
    etagManager.getETagById(user, dsId).map(GravityResponse.text)
  }

  def getETagByName(user: User, ds: String): Task[GravityResponse] = {
    etagManager.getETagByName(user, ds).map(GravityResponse.text)
  }

  /**
   * These lazy route vals may be declared after route, since each is built on first access rather
   * than in declaration order.
   */
  lazy val authRoute = new AuthRoute(this)

  lazy val route: Handler = {
    // The document routes are rebuilt per request from the user that withModUser resolves for this
    // module's id.
    val docRouteHandler = withModUser(id)(user => fromRoutes(docRoute.routes(user)))
    fromRoutes(authRoute.routes ::: commonRoute.routes, docRouteHandler)
  }

  lazy val commonRoute = new CommonRoute(this)

  /**
   * Temp is always present. Each configured name comes from the connection pool; if the pool lacks
   * it, the name maps directly through the client only when HardenedMapping is false, and
   * otherwise it is dropped. Because ++ keeps later entries, a configured name equal to the temp
   * name replaces the temp entry.
   */
  lazy val databaseMap: Map[String, MongoDatabase] = {
    Map(tempDatabaseName -> mongoDB.temp) ++ datasetsDbNames.flatMap { name =>
        MongoDBConnectionPool.getPool(name) match {
          case Some(db)	=> Some(name -> db)
          case None	=>
            if (!HardenedMapping) {
              log.warn(s"Hardened database mapping is disabled. Using direct database: $name")
              Some(name -> mongoDB.mongoClient.getDatabase(name))
            } else None
        }
    }.toMap
  }

  /**
   * JsonResponse becomes 200 JSON plus an ETag header when present, BuildError a 400 with its
   * message, NotFound a 404 and NotModified a 304. StreamResponse passes its own headers and byte
   * stream through unchanged.
   */
  def toGravityResponse(r: Builder.Response): GravityResponse = r match {
    case Builder.JsonResponse(json, etag) =>
      val headers = etag match {
        case Some(e) => Seq(Header("ETag", e.value), PlayJson)
        case None    => Seq(PlayJson)
      }
      GravityResponse.json(json).withHeaders(headers)

    case Builder.StreamResponse(headers, stream) =>
      GravityResponse(headers = Headers(headers: _*), body = DataBytes(stream))

    case Builder.BuildError(msg) =>
      BadRequestResponse(msg)

    case Builder.NotFound	 =>
      NotFoundResponse()

    case Builder.NotModified	 =>
      GravityResponse(Status.NotModified)
  }

  /**
   * Writes one relaxed JSON document per line as UTF-8 text, for example {"a": 5}\n for each
   * document.
   */
  def toGravityResponse(from: Observable[Document]): GravityResponse = {
    GravityResponse(
      headers = Headers(Text),
      body = DataBytes(from.map(DatasetsModule.bsonToJson(_) + "\n").map(_.getBytes(UTF_8)))
    )
  }

  /**
   * Same line framing, but each document is written in extended JSON.
   */
  def toStrictGravityResponse(from: Observable[Document]): GravityResponse = {
    GravityResponse(
      headers = Headers(Text),
      body = DataBytes(from.map(DatasetsModule.bsonToStrictJson(_) + "\n").map(_.getBytes(UTF_8)))
    )
  }

  def inferSchema(user: User, database: String, collection: String, aggregation: List[Json]): Task[Schema] = {
    // An unsafe pipeline gives an empty schema rather than an error, so callers see the same
    // result as for a collection with no fields.
    if (safe(aggregation)) {
      InferSchema(this, user, database, collection, aggregation)
    } else {
      Task.now(Schema(List()))
    }
  }

  def inferETLSchema(user: User, chainSetName: String, chainName: String, aggregation: List[Json]): Task[Schema] = {
    if (safe(aggregation)) {
      (new InferETLSchema(etlHelper)).getSchema(user, chainSetName, chainName, aggregation)
    } else {
      Task.now(Schema(List()))
    }
  }

  // A plain text check on the compact JSON of all stages joined together. Any string exactly
  // "$out" or "$merge", key or value, at any depth marks the whole pipeline unsafe; "$$" in the log
  // message is a literal "$".
  def safe(aggregation: List[Json]): Boolean = {
    val text = aggregation.map(_.noSpaces).mkString("\n")
    // The quotes must sit on both sides: {"$match":{"a":1}} passes, a key "$outer" passes, and
    // {"$out":"x"} fails.
    val usesOut = text.contains("\"$out\"") || text.contains("\"$merge\"")
    if (usesOut) {
      log.info(s"Unsafe aggregation uses $$out or $$merge: $text")
      false
    } else {
      true
    }
  }

}
