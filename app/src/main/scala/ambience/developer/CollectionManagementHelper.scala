/*
 * Backs a developer collection-management API with MongoDB operations: listing databases and
 * collections, counting, validating, querying, downloading, creating, replacing and deleting
 * documents, and copying collections with their indexes. Driver publishers are wrapped in Monix
 * Observables and lazy Tasks, so no request is sent until the caller runs or subscribes to the
 * result. Document ids arrive as DocId type-tag and string pairs, and buildBson turns them into
 * BSON before any _id filter is built. A query Json that is an array is treated as an aggregation
 * pipeline, and an object is treated as a filter; skip, limit, sort or count stages are appended
 * to either. Collection copies use an aggregation $out or a drop-then-insert clone, depending on
 * whether the databases match and on isMongoDB.
 */
package ambience.developer

import ambience.developer.CollectionManagement.{CollectionCopy, CollectionRow, log}
import ambience.developer.DeveloperModule.{ExplicitCloneChunks, isMongoDB}
import com.alvator.arch.DataBytes
import com.alvator.gravity.Gravity.{BadRequestResponse, Header, Headers}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.mongodb.{BsonUtils, FindOptions, MongoDB, RichMongoCollection}
import com.alvator.mongodb.enrichCollection
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.reactive.Observable
import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.MongoCollection
import org.mongodb.scala.MongoDatabase
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonDouble, BsonInt32, BsonInt64, BsonNull, BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

object CollectionManagementHelper {

  /**
   * Pipelines run with allowDiskUse, so large $group or $sort stages may spill to disk instead of
   * failing on the server's memory limit. The Observable is cold: the aggregation is sent only
   * when something subscribes, such as completedL or toListL.
   */
  def aggregate(cltn: MongoCollection[Document], content: List[BsonDocument]): Observable[Document] =
    Observable.fromReactivePublisher(cltn.aggregate(content).allowDiskUse(true))

  /**
   * Maps the type tag to a BSON type and parses the string for the numeric tags. For example,
   * ("int32","42") gives BsonInt32(42), while ("int32","4.2") throws because toIntOption yields
   * None. dateTime expects epoch milliseconds written as a Long. An unknown tag also throws, and
   * because callers call this outside their Tasks, the exception surfaces at call time.
   */
  def buildBson(docId: DocId): BsonValue = {
    docId.idType match {
      case "double" => BsonDouble(docId.value.toDoubleOption.getOrElse(throw new RuntimeException("Can't process BsonValue double " + docId.value)))
      case "string" => BsonString(docId.value)
      case "objectId" => BsonObjectId(docId.value)
      case "int32" => BsonInt32(docId.value.toIntOption.getOrElse(throw new RuntimeException("Can't process BsonValue int32 " + docId.value)))
      case "int64" => BsonInt64(docId.value.toLongOption.getOrElse(throw new RuntimeException("Can't process BsonValue int64 " + docId.value)))
      case "dateTime" => BsonDateTime(docId.value.toLongOption.getOrElse(throw new RuntimeException("Can't process BsonValue dateTime " + docId.value)))
      case _ => throw new RuntimeException("Can't support " + docId.idType)
    }
  }

  def buildCollectionRow(mdb: MongoDatabase, dbName: String, cltnName: String): Task[CollectionRow] =
    for {
      rowCount <- getRowCount(mdb, cltnName)
    } yield CollectionRow(dbName, cltnName, rowCount)

  /**
   * Extended mode keeps BSON types explicit in the text, for example an ObjectId as {"$oid": ...},
   * so findDoc output can be parsed back into the same types.
   */
  val extendedJsonSettings: JsonWriterSettings = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build()

  /**
   * Indexes are created one at a time, in the order getIndexes emits them. If any createIndexCopy
   * fails, the whole Task fails and the indexes already copied stay in place. The name is only
   * logged, with a placeholder when the spec has none.
   */
  def copyAllIndexes(fromCltn: MongoCollection[Document], toCltn: MongoCollection[Document]): Task[Unit] =
    IndexManagement.getIndexes(fromCltn)
      .mapEval { index =>
        val name = index.get[BsonString]("name").map(_.getValue).getOrElse("<missing name>")
        log.info(s"Copying index from ${fromCltn.namespace}:$name to ${toCltn.namespace}")
        IndexManagement.createIndexCopy(toCltn, index)
      }
      .completedL

  /**
   * Text that is not valid JSON never reaches the database and yields false. Valid JSON is
   * re-serialized compactly and parsed into a Document, and true means only that insertOneT
   * completed without error.
   */
  def createDocument(cltn: MongoCollection[Document], doc: String): Task[Boolean] =
    parse(doc) match {
      case Right(json) => for {
        _ <- Task.apply(log.info(s"Creating document ${cltn.namespace}: $json"))
        reply <- cltn.insertOneT(Document(json.noSpaces)).map(_ => true)
      } yield reply

      case Left(err)
      => log.info(s"createDocument: cannot parse Json string error: $err")
        Task.raiseError(err)
        Task.now(false)
    }

  /**
   * Only the first DBCollectionLimit names are kept, in whatever order the server lists them, and
   * each becomes a default collection config.
   */
  def doBuildConfig(dbName: String): Task[MongoDBConfig.Database] =
    for {cNames <- getCollectionNames(DBAccess.getDatabase(dbName)).take(CollectionManagement.DBCollectionLimit).toListL} yield {
        val cltnConfigs = cNames.map(name => MongoDBConfig.Collection(name))
        MongoDBConfig.Database(dbName, cltnConfigs)
      }

  /**
   * Any failure becomes a BadRequestResponse. Its message is trimmed by two regexes: the first
   * removes everything up to the last `"errmsg": "`, and the second removes everything from the
   * first `", "` onward. For example, `failed {"ok": 0.0, "errmsg": "target exists", "code": 48}`
   * becomes `target exists`. Messages without that shape pass through unchanged.
   */
  def doCopyCltn(cltnCopy: CollectionCopy): Task[GravityResponse] = {
    val responseT =
      if (cltnCopy.oldDBName == cltnCopy.newDBName)
        copyWithinDatabase(cltnCopy)
      else copyAcrossDatabases(cltnCopy)

    responseT.onErrorHandle { ex =>
      log.error(s"Copy collection error: ${ex.getMessage}")
      BadRequestResponse(ex.getMessage.replaceAll("(.*)\"errmsg\": \"","").replaceAll("\", \"(.*)",""))
    }
  }

  /**
   * $out with a bare collection name writes into the source's own database and replaces the
   * target's contents. Its output carries documents only, so indexes are copied separately
   * afterwards.
   */
  def copyWithinDatabase(cltnCopy: CollectionCopy): Task[GravityResponse] = {
    val oldCltn = DBUtils.getCollection(cltnCopy.oldDBName, cltnCopy.oldCltnName)
    val newCltn = DBUtils.getCollection(cltnCopy.newDBName, cltnCopy.newCltnName)

    val step = BsonDocument("$out" -> BsonString(cltnCopy.newCltnName))

    for {
      _ <- Task(log.info(s"Copying collection from ${oldCltn.namespace} to ${newCltn.namespace} (same database)"))
      _ <- aggregate(oldCltn, List(step)).completedL
      _ <- copyAllIndexes(oldCltn, newCltn)
    } yield GravityResponse()
  }

  /**
   * When isMongoDB holds, the copy is a single $out aggregation; otherwise the documents are read
   * and re-inserted in batches.
   */
  def copyAcrossDatabases(cltnCopy: CollectionCopy): Task[GravityResponse] =
    if (isMongoDB)
       copyAcrossDatabasesMongoDB(cltnCopy)
    else
      copyAcrossDatabasesDocumentDB(cltnCopy)

  def copyAcrossDatabasesMongoDB(cltnCopy: CollectionCopy): Task[GravityResponse] = {
    val oldCltn = DBUtils.getCollection(cltnCopy.oldDBName, cltnCopy.oldCltnName)
    val newCltn = DBUtils.getCollection(cltnCopy.newDBName, cltnCopy.newCltnName)

    // This document form of $out names both the database and the collection, which lets one
    // aggregation write across databases.
    val step = BsonDocument("$out" -> BsonDocument( "db" -> BsonString(cltnCopy.newDBName), "coll" -> BsonString(cltnCopy.newCltnName) )) // MongoDB

    for {
      _ <- Task(log.info(s"Copying MongoDB collection from ${oldCltn.namespace} to ${newCltn.namespace}"))
      _ <- aggregate(oldCltn, List(step)).completedL
      _ <- copyAllIndexes(oldCltn, newCltn)
    } yield GravityResponse()
  }

  /**
   * Dropping the target first means the copy starts from an empty collection. Indexes are created
   * before any documents arrive, so every batch insert is checked against unique indexes and pays
   * for index maintenance.
   */
  def copyAcrossDatabasesDocumentDB(cltnCopy: CollectionCopy): Task[GravityResponse] = {
    val oldCltn = new RichMongoCollection(DBUtils.getCollection(cltnCopy.oldDBName, cltnCopy.oldCltnName))
    val newCltn = new RichMongoCollection(DBUtils.getCollection(cltnCopy.newDBName, cltnCopy.newCltnName))
    for {
      _ <- Task(log.info(s"Copying DocumentDB collection from ${oldCltn.cltn.namespace} to ${newCltn.cltn.namespace}"))
      _ <- newCltn.dropT()
      _ <- copyAllIndexes(oldCltn.cltn, newCltn.cltn)
      _ <- explicitClone(oldCltn, newCltn)
    } yield GravityResponse()
  }

  /**
   * Streams every source document in tumbling batches of up to ExplicitCloneChunks, and the last
   * batch may be smaller. mapEval waits for each insertMany before starting the next, so only one
   * batch is in flight at a time. A failed insert stops the stream and leaves the earlier batches
   * in the target.
   */
  def explicitClone(from: RichMongoCollection, to: RichMongoCollection): Task[Unit] =
    from.findO()
        .bufferTumbling(ExplicitCloneChunks)
        .mapEval( docs => to.insertManyT(docs) )
        .completedL

  /**
   * These strings also select the download format: JSON and JSONGZ pick those two, and any other
   * value falls through to BSON.
   */
  val JSON = "application/json"
  val JSONGZ = "application/json+gzip"

  val JsonType: Header  = Header.ContentType(JSON)
  val JsonGzType: Header  = Header.ContentType(JSONGZ)
  val BsonType: Header  = Header.ContentType("application/bson")

  /**
   * Collects every matching document in memory, then serializes them all at once. The file is
   * named after the collection; for example, "orders" with JSONGZ becomes "orders - Data.json.gz".
   * Both JSON forms write one document per line with toJson() rather than extendedJsonSettings,
   * and the gzip form encodes those lines as UTF-8.
   */
  def doDownload(json: Json, cltn: MongoCollection[Document], dbQuery: MongoDBQuerySorted, mimeType: String): Task[GravityResponse] = {
    val cltnName = enrichCollection(cltn).cltn.namespace.getCollectionName
    val name = cltnName + " - Data"

    val filename =
      if (JSON == mimeType) name + ".json"
      else if (JSONGZ == mimeType) name + ".json.gz"
      else name + ".bson"

    val cdt = ContentDisposition.attachment(filename)

    executeQuerySorted(json, cltn, dbQuery).toListL.map { docs =>
      if (mimeType == JSON) {
        val text = docs.map(_.toJson()).mkString("\n")
        val headers = Headers(JsonType, cdt)
        val bytes = DataBytes(text)
        GravityResponse(headers = headers, body = bytes)
      }
      else
      if (mimeType == JSONGZ) {
        val baos = new ByteArrayOutputStream()
        val gzip = new GZIPOutputStream(baos)
        docs.foreach(doc => gzip.write((doc.toJson() + "\n").getBytes("UTF-8")))
        // close finishes the gzip stream and writes its trailer; reading baos before this would
        // give an incomplete archive.
        gzip.close()
        val headers = Headers(JsonGzType, cdt)
        val bytes = DataBytes(baos.toByteArray)
        GravityResponse(headers = headers, body = bytes)
      }
      else {
        val headers = Headers(BsonType, cdt)
        val bytes = DataBytes(BsonUtils.toByteArray(docs))
        GravityResponse(headers = headers, body = bytes)
      }
    }
  }

  def dropDocs(cltn: MongoCollection[Document], ids: List[DocId]) : Task[Unit] = {
    // All ids go into one $in filter, so a single deleteMany removes them. An empty list matches
    // nothing.
    val filter = Filters.in("_id", ids.map(id => buildBson(id)) :_*)
    log.info(s"Filters = ${filter.toString}")
    for {
      _ <- Task(log.info(s"Dropping documents ${cltn.namespace}:${ids.mkString(", ")}"))
      // The deleted count is only logged, and the Task yields Unit whatever it is.
      _ <- Observable.fromReactivePublisher(cltn.deleteMany(filter)).map( reply => log.info(s"${reply.getDeletedCount} deleted")).completedL
    } yield  ()
  }

  /**
   * Appends a $count stage named "count", so the result is one {count: n} document, or none when
   * nothing matches. Each array element is re-serialized and parsed as a BsonDocument, so any
   * element that is not an object fails to parse.
   */
  def executeCountQuery(json: Json, cltn: RichMongoCollection, query: MongoDBQuery ): Observable[Document] =
    if (json.isArray) {
      val steps = json.asArray.map(_.map( json => BsonDocument(json.noSpaces) )).getOrElse(Vector.empty)
      val countStep = Vector( BsonDocument("$count" -> BsonString("count")) )

      Observable.fromReactivePublisher(cltn.cltn.aggregate(steps ++ countStep).allowDiskUse(true) )
    }
    else {
      val steps = Vector( BsonDocument("$match" -> BsonDocument(json.noSpaces)) )
      val countStep = Vector( BsonDocument("$count" -> BsonString("count")) )

      Observable.fromReactivePublisher(cltn.cltn.aggregate(steps ++ countStep).allowDiskUse(true) )
    }

  /**
   * $skip comes before $limit, so the limit counts documents after the skipped ones; skip 20 with
   * limit 10 returns items 21 to 30. A filter object instead goes through find with the same skip
   * and limit.
   */
  def executeQuery(json: Json, cltn: RichMongoCollection, query: MongoDBQuery): Observable[Document] =
    if (json.isArray) {
      val steps = json.asArray.map(_.map( json => BsonDocument(json.noSpaces) )).getOrElse(Vector.empty)
      val limits = query.limit match {
        case Some(lim) => Vector( BsonDocument("$skip" -> BsonInt32(query.skip)), BsonDocument("$limit" -> BsonInt32(lim)) )
        case None => Vector( BsonDocument("$skip" -> BsonInt32(query.skip)) )
      }

      Observable.fromReactivePublisher(cltn.cltn.aggregate(steps ++ limits).allowDiskUse(true) )
    }
    else
      cltn.findO(BsonDocument(json.noSpaces), FindOptions(skip = Some(query.skip), limit = query.limit))

  /**
   * Always runs as an aggregation, because returnSteps turns a filter into a $match stage. Paging
   * is appended after any sort, so skip and limit apply to the sorted order.
   */
  def executeQuerySorted(json: Json, cltn: MongoCollection[Document], query: MongoDBQuerySorted): Observable[Document] = {
    val steps = returnSteps(json, query)

    val limits = query.limit match {
      case Some(lim) => Vector( BsonDocument("$skip" -> BsonInt32(query.skip)), BsonDocument("$limit" -> BsonInt32(lim)) )
      case None => Vector( BsonDocument("$skip" -> BsonInt32(query.skip)) )
    }

    Observable.fromReactivePublisher(cltn.aggregate(steps ++ limits).allowDiskUse(true) )
  }

  /**
   * An empty columnName means no sort stage. In the filter branch, _id ascending is added as a
   * second sort key, so rows with equal column values keep a fixed order between pages; the array
   * branch sorts on the column alone. For example, {"a":1} with column "age" descending gives
   * [$match {"a":1}, $sort {age:-1, _id:1}].
   */
  def returnSteps(json: Json, query: MongoDBQuerySorted) =
    if (json.isArray) {
      val steps = json.asArray
        .map(_.map( json => BsonDocument(json.noSpaces) ))
        .map { v =>
          if (query.columnName.nonEmpty)
            if (query.ascending)
              v :+ BsonDocument("$sort" -> BsonDocument(query.columnName -> BsonInt32(1)))
            else
              v :+ BsonDocument("$sort" -> BsonDocument(query.columnName -> BsonInt32(-1)))
          else
            v
        }

      steps match {
        case Some(steps) => steps
        case None => Vector(BsonDocument())
      }

    }
    else {
      val steps = Vector(BsonDocument("$match" -> BsonDocument(json.noSpaces)))

      if (query.columnName.nonEmpty)
        if (query.ascending)
          steps :+ BsonDocument("$sort" -> BsonDocument(query.columnName -> BsonInt32(1), "_id" -> BsonInt32(1)))
        else
          steps :+ BsonDocument("$sort" -> BsonDocument(query.columnName -> BsonInt32(-1), "_id" -> BsonInt32(1)))
      else
        steps

    }

  /**
   * Looks ids up one after another in list order. Ids with no match are left out, so the result
   * can be shorter than the input but keeps the order of the ids that were found.
   */
  def findDocs(cltn: RichMongoCollection, docIDs: List[DocId]): Task[List[String]] =
    docIDs match {
      case Nil => Task.now(List.empty)
      case head :: tail =>
        for {
          s <- findDoc(cltn, head)
          s2 <- findDocs(cltn, tail)
        } yield s.map(s1 => s1 :: s2).getOrElse(s2)
    }

  /**
   * Returns the first document whose _id matches, as extended JSON, or None when there is no
   * match.
   */
  def findDoc(cltn: RichMongoCollection, docID: DocId): Task[Option[String]] =
    cltn.findO(Filters.eq("_id", buildBson(docID))).firstOptionL.map {
      case Some(doc) => Some(doc.toJson(extendedJsonSettings))
      case None => None
    }

  def getCollectionNames(mdb: MongoDatabase): Observable[String] =
    Observable.fromReactivePublisher(mdb.listCollectionNames())

  def getDatabaseNames(mongoDB: MongoDB): Observable[String] =
    // Only database names accepted by DBAccess.isAllowed are emitted.
    Observable.fromReactivePublisher(mongoDB.mongoClient.listDatabaseNames()).filter(DBAccess.isAllowed)

  def getFieldNames(cltn: MongoCollection[Document]): Task[String] = {
    // Collects the distinct top-level field names over all documents
    val step1 = BsonDocument("$project" -> BsonDocument("arrayOfKeyValue" -> BsonDocument("$objectToArray" -> "$$ROOT")) )
    val step2 = BsonDocument("$unwind" -> "$arrayOfKeyValue" )
    // Grouping on a null _id folds every key/value pair into one document, whose allKeys set holds
    // each key once. For example, {a:1,b:2} and {b:3,c:4} give a, b and c, in no fixed order.
    val step3 = BsonDocument("$group" -> BsonDocument("_id" -> BsonNull(), "allKeys" -> BsonDocument("$addToSet" -> "$arrayOfKeyValue.k")) )

    // The text is a JSON array holding that one group document, or "[]" for an empty collection,
    // where the $group stage emits nothing.
    aggregate(cltn, List(step1, step2, step3)).toListL.map { docs => docs.map(_.toJson()).mkString("[", ",","]")  }
  }

  /**
   * Query text that is blank or only whitespace becomes "{}", which matches every document.
   */
  def getQuery(mongoDBQuery: MongoDBQuery): String = {
    val query = mongoDBQuery.query.trim
    if (query.isEmpty) "{}" else query
  }

  /**
   * Applies the same blank-to-"{}" rule to the sorted request type.
   */
  def getQuerySorted(mongoDBQuery: MongoDBQuerySorted): String = {
    val query = mongoDBQuery.query.trim
    if (query.isEmpty) "{}" else query
  }

  /**
   * estimatedDocumentCount reads collection metadata instead of scanning documents; firstL takes
   * the single value it emits.
   */
  def getRowCount(mdb: MongoDatabase, cltnName: String): Task[Long] =
    Observable.fromReactivePublisher(mdb.getCollection(cltnName).estimatedDocumentCount()).firstL

  /**
   * Runs the server's validate command, with full asking for the more thorough check, and returns
   * the reply document.
   */
  def validate(mdb: MongoDatabase, cltnName: String, full: Boolean): Task[Document] =
    Observable.fromReactivePublisher(mdb.runCommand(Document("validate" -> cltnName, "full" -> full))).firstL

  /**
   * Writes nothing and yields false when the JSON has no _id or no stored document has that _id.
   * Otherwise it replaces the document matching that _id and yields true only when the write was
   * acknowledged. The existence check and the replace are separate round trips.
   */
  def replaceDocument(cltn: MongoCollection[Document], doc: Json): Task[Boolean] = {
    log.info(s"Converting document to BsonDocument ${cltn.namespace}: ${doc.noSpaces}")
    val bsonDoc = BsonDocument(doc.noSpaces)

    Option(bsonDoc.get("_id")) match {
      case Some(id) =>
        testDocExist(cltn, id).flatMap { ok =>
          if (ok) {
            val filter = Filters.eq("_id", id)
            for {
              _ <- Task(log.info(s"Editing document ${cltn.namespace}: $doc"))
              reply <- cltn.replaceOneT(filter, Document(bsonDoc))
                .map { result => if (result.wasAcknowledged) true else false }
            } yield reply
          }
          else
            Task(log.info("Editing document failed, no _id found")).map(_ => false)
        }
      case None => Task(log.info("Editing document failed, no _id found")).map(_ => false)
    }
  }

  /**
   * Yields true only when the target database lists the collection and its estimated count is
   * above zero; an empty or absent collection yields false.
   */
  def testCltnExist(cltnCopy: CollectionCopy): Task[Boolean] = {
    val targetDB = DBAccess.getDatabase(cltnCopy.newDBName)
    getCollectionNames(targetDB).toListL.flatMap { list =>
      if (list.contains(cltnCopy.newCltnName))
        getRowCount(targetDB, cltnCopy.newCltnName).map { rows =>
          if (rows == 0L) false else true
        }
      else
        Task.now(false)
    }
  }

  /**
   * Fetches at most the first document matching the _id and reports whether one exists.
   */
  def testDocExist(cltn: MongoCollection[Document], docID: BsonValue): Task[Boolean] =
    cltn.findO(Filters.eq("_id", docID)).firstOptionL.map {
      case Some(_) => true
      case None => false
    }

}
