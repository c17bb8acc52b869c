/*
 * Backs a developer tool for MongoDB: it lists databases and collections with row counts, creates,
 * copies, renames, empties and drops collections, creates, edits, finds and deletes documents, and
 * runs queries whose results come back as BSON bytes or a count. Each operation is a Monix Task.
 * Driver publishers are wrapped in Observables and awaited with completedL. The real work is done
 * by CollectionManagementHelper and DBUtils. Create and edit failures become bad-request
 * GravityResponses carrying a trimmed server message, while query-parse failures fail the Task
 * itself.
 */
package ambience
package developer

import module.UserDB.User
import DBUtils.*
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.{Gravity, GravityResponse}
import com.alvator.mongodb.{BsonUtils, FindOptions, MongoDB, RichMongoCollection}
import com.mongodb.MongoCommandException
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonInt32
import org.mongodb.scala.MongoNamespace
import org.mongodb.scala.bson.{BsonDocument, Document}
import io.circe.{Json, parser}
import io.circe.generic.auto.*
import io.circe.syntax.*
import MongoDBRoute.DbAndCollection
import CollectionManagementHelper.*

object CollectionManagement extends LoggingHelper2:

  final case class CollectionCopy(oldDBName: String, newDBName: String, oldCltnName: String, newCltnName: String)
  final case class CollectionNames(dbName: String, oldName: String, newName: String)
  final case class CollectionRow(dbName: String, cltnName: String, rowCount: Long)
  final case class Database(dbName: String)
  final case class DatabaseCollection(dbName: String, cltnName: String)

  /**
   * Read from config on first use. It caps how many collections loadMongoDBCltn reports per
   * database.
   */
  lazy val DBCollectionLimit: Int = Elixir.get[com.typesafe.config.Config].getInt("ambience.developer.db-collection-limit")

  def buildConfig(mongoDB: MongoDB): Task[Json] =
    // Each database name is turned into one entry by doBuildConfig, in order. The list is wrapped
    // in MongoDBConfig and encoded as JSON.
    getDatabaseNames(mongoDB).mapEval(doBuildConfig).toListL.map(dbList => MongoDBConfig(dbList).asJson)

  def copyCltn(cltnCopy: CollectionCopy): Task[GravityResponse] =
    testCltnExist(cltnCopy).flatMap: exist =>
      // The existence check runs first, so a copy never writes into an existing target collection.
      if exist then Gravity.BadRequestResponseT("Target collection already exists") else doCopyCltn(cltnCopy)

  def createDatabase(cdb: CreateDatabase): Task[GravityResponse] =
    val result = for
      db    <- Task(getDatabase(cdb.dbName))
      _     <- Task(log.info(s"Creating collection: ${cdb.cltnName}"))
      // completedL waits for the create command to finish and discards any emitted values.
      _     <- Observable.fromReactivePublisher(db.createCollection(cdb.cltnName)).completedL
      reply =  GravityResponse()
    yield reply
    result.onErrorHandle:
      case ex: MongoCommandException =>
        log.error(s"Create database and collection error: ${ex.toString}")
        // For command exceptions the reply carries only the server error code name.
        Gravity.BadRequestResponse(ex.getErrorCodeName)
      case ex =>
        log.error(s"Create database and collection error: ${ex.toString}", ex)
        // The chain strips the text up to and including "errmsg": " and everything from the next
        // ", " on, then drops a trailing "}. For example, {"ok": 0, "errmsg": "bad name", "code":
        // 73} becomes bad name.
        Gravity.BadRequestResponse(ex.getMessage.replaceAll("(.*)\"errmsg\": \"", "").replaceAll("\", \"(.*)", "").replace("\"}", ""))

  def createDocument(cd: CreateDocument): Task[GravityResponse] = (for
    bool <- CollectionManagementHelper.createDocument(getCollection(cd.dbName, cd.cltnName), cd.doc)
    reply =  if bool then GravityResponse() else Gravity.BadRequestResponse("Bad request. Check syntax")
  yield reply).onErrorHandle: ex =>
    log.error(s"Create document error: ${ex.toString}")
    // Same trimming as in createDatabase, without removing a trailing "}.
    Gravity.BadRequestResponse(ex.getMessage.replaceAll("(.*)\"errmsg\": \"", "").replaceAll("\", \"(.*)", ""))

  def doDownload(dbQuery: MongoDBQuerySorted, mimeType: String): Task[GravityResponse] =
    log.info(s"runQuery($dbQuery")
    val db   = DBAccess.getDatabase(dbQuery.database)
    val cltn = db.getCollection(dbQuery.collection)
    // The sorted query text must parse as JSON before the helper runs it. A parse error fails the
    // Task rather than producing a response.
    parser.parse(getQuerySorted(dbQuery)) match
      case Right(json) =>
        CollectionManagementHelper.doDownload(json, cltn, dbQuery, mimeType)
      case Left(err) =>
        log.info(s"Couldn't parse dbQuery as json error: $err")
        Task.raiseError(err)

  def dropCltn(dbCltn: DbAndCollection): Task[GravityResponse] =
    for
      cltn  <- Task(getCollection(dbCltn.dbName, dbCltn.cltnName))
      _     <- Task(log.info(s"Dropping collection ${cltn.namespace}"))
      // Drops the whole collection. dropCltnRetainIdx is the variant that keeps the collection and
      // its indexes.
      reply <- Observable.fromReactivePublisher(cltn.drop()).completedL.as(GravityResponse())
    yield reply

  def dropCltnRetainIdx(dbCltn: DbAndCollection): Task[GravityResponse] =
    // An empty filter matches every document, so deleteMany empties the collection but leaves the
    // collection itself in place.
    val filter = new BsonDocument

    for
      cltn  <- Task(getCollection(dbCltn.dbName, dbCltn.cltnName))
      _     <- Task(log.info("Dropping all records from collection " + cltn.namespace))
      reply <- Observable.fromReactivePublisher(cltn.deleteMany(filter)).completedL.as(GravityResponse())
    yield reply

  def dropDocs(docDrop: DocIds): Task[GravityResponse] =
    // The helper's result is discarded. Success is reported once it completes.
    CollectionManagementHelper.dropDocs(getCollection(docDrop.dbName, docDrop.cltnName), docDrop.ids).as(GravityResponse())

  def editDocument(ed: EditDocument): Task[GravityResponse] = (for
    bool <- replaceDocument(getCollection(ed.dbName, ed.cltnName), ed.doc)
    reply =  if bool then GravityResponse() else Gravity.BadRequestResponse(s"Editing document failed with this _id")
  yield reply).onErrorHandle: ex =>
    log.error(s"Edit document error: ${ex.toString}")
    Gravity.BadRequestResponse(ex.getMessage.replaceAll("(.*)\"errmsg\": \"", "").replaceAll("\", \"(.*)", ""))

  def findDocs(docIDs: DocIds): Task[String] =
    val cltn = getRichCollection(docIDs.dbName, docIDs.cltnName)
    // The documents are joined into JSON array text, so no matches gives [].
    CollectionManagementHelper.findDocs(cltn, docIDs.ids).map(_.mkString("[", ",", "]"))

  def findFirstDoc(dbCltn: DatabaseCollection): Task[String] =
    val cltn     = getRichCollection(dbCltn.dbName, dbCltn.cltnName)
    // An empty filter, so any document can be the first one.
    val document = BsonDocument("{}")
    // A limit of 1: firstOptionL reads only the first document.
    cltn.findO(document, FindOptions(limit = Some(1))).firstOptionL.map:
      // The document is passed through BuildTemplate.run and rendered as extended JSON using the
      // helper's settings.
      case Some(doc) => Some(BuildTemplate.run(doc).toJson(CollectionManagementHelper.extendedJsonSettings))
      case None      => None
    .map(_.getOrElse("{}"))

  def getFieldNames(dbName: String, cltnName: String): Task[String] =
    val cltn = getCollection(dbName, cltnName)
    CollectionManagementHelper.getFieldNames(cltn)

  def loadMongoDBCltn(db: Database): Task[Json] =
    val mdb  = DBAccess.getDatabase(db.dbName)
    // take is applied before mapEval, so row counts are computed only for the first
    // DBCollectionLimit names. mapEval handles them one at a time, in order.
    CollectionManagementHelper.getCollectionNames(mdb)
      .take(DBCollectionLimit)
      .mapEval(buildCollectionRow(mdb, db.dbName, _))
      .toListL
      .map(_.asJson)

  def renameCltn(cltnNames: CollectionNames): Task[GravityResponse] =
    // The new namespace uses the same database name, so a rename never moves a collection between
    // databases.
    val newMongoDBName = MongoNamespace(cltnNames.dbName, cltnNames.newName)
    for
      cltn  <- Task(getCollection(cltnNames.dbName, cltnNames.oldName))
      _     <- Task(log.info("Renaming collection " + cltn.namespace + " to " + cltnNames.newName))
      reply <- Observable.fromReactivePublisher(cltn.renameCollection(newMongoDBName)).completedL.as(GravityResponse())
    yield reply

  /** Runs a query
   * @param user the user running the query
   * @param query the query to run
   * @return array of bytes of BsonDocument
   */
  def runQuery(user: User, query: MongoDBQuery): Task[Array[Byte]] =
    log.info(s"runQuery(${user.name} $query")
    val db   = DBAccess.getDatabase(query.database)
    val cltn = RichMongoCollection(db.getCollection(query.collection))
    parser.parse(getQuery(query)) match
      case Right(json) =>
        val oReply: Observable[Document] = executeQuery(json, cltn, query)
        // Every document passes through BinaryReplacer before serialisation. toListL buffers the
        // full result in memory before any bytes are produced.
        oReply.map(BinaryReplacer.apply).toListL.map: docs =>
          val bytes = BsonUtils.toByteArray(docs)
          log.info(s"query returns ${docs.size} records with ${bytes.length} bytes")
          bytes
      case Left(err) =>
        log.info("runQuery error: " + err)
        Task.raiseError(err)

  /** Runs a sorted query
   * @param user the user running the query
   * @param query a MongoDBQuerySorted case class with the query details
   * @return array of bytes of BsonDocument
   */
  def runQuerySorted(user: User, query: MongoDBQuerySorted): Task[Array[Byte]] =
    log.info(s"runQuery(${user.name} $query")
    val db   = DBAccess.getDatabase(query.database)
    // Unlike runQuery, this passes the plain collection rather than a RichMongoCollection.
    val cltn = db.getCollection(query.collection)
    parser.parse(getQuerySorted(query)) match
      case Right(json) =>
        val oReply = executeQuerySorted(json, cltn, query)
        oReply.map(BinaryReplacer.apply).toListL.map: docs =>
          val bytes = BsonUtils.toByteArray(docs)
          log.info(s"query returns ${docs.size} records with ${bytes.length} bytes")
          bytes
      case Left(err) =>
        log.info("runQuery error: " + err)
        Task.raiseError(err)

  def runQueryRecordCount(user: User, query: MongoDBQuery): Task[QueryResultRecordCount] =
    log.info(s"runQueryRecordCount(${user.name} $query")
    val db   = DBAccess.getDatabase(query.database)
    val cltn = RichMongoCollection(db.getCollection(query.collection))
    parser.parse(getQuery(query)) match
      case Right(json) =>
        executeCountQuery(json, cltn, query).firstOptionL.map: optDoc =>
          // If there is no reply document, or it has no count field, the count is 0.
          val count: Int = optDoc.getOrElse(Document()).get[BsonInt32]("count").map(_.getValue).getOrElse(0)
          // A count of -1 is logged as an error but is still returned to the caller.
          if count == -1 then
            log.error("Coun't get record count for query: " + json)
          QueryResultRecordCount(count)
      case Left(err) =>
        log.info("runQueryRecordCount error: " + err)
        Task.raiseError(err)
