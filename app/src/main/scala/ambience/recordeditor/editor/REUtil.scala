/*
 * Shared helpers for the record editor: Mongo collections opened lazily, conversion between circe
 * Json and BSON values, path-based updates to a Document, turning write errors into Left messages,
 * and audit logging. Each collection resolves through the MongoDB instance fetched from Elixir on
 * first use. buildAudit trims both sides of a DiffPair to the editable fields through
 * getEditableFields and extractFields, and extractFields copies each path with get and put from
 * BsonETL.
 */
package ambience.recordeditor.editor

import java.util.concurrent.TimeUnit

import ambience.framework.MongoDBConnectionPool.getPool
import ambience.recordeditor.Model._
import ambience.recordeditor.audit.Audit.{Action, _}
import ambience.recordeditor.audit.DiffPair
import com.alvator.coredata.Data.Type
import com.alvator.coredata.Data.{Field => _, _}
import com.alvator.mongodb.BsonETL._
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonDecimal128, BsonDouble, BsonInt32, BsonInt64, BsonNull, BsonString}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import _root_.io.circe.Json
import com.alvator.arch.Elixir
import com.mongodb.client.model.IndexOptions

object REUtil {
  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]

  lazy val recordEditorCltn: RichMongoCollection = getCollection("RecordEditor")

  lazy val chainsetsCltn: RichMongoCollection = getCollection("ChainSets")

  lazy val datasetsCltn: RichMongoCollection = getCollection("Datasets")

  /**
   * The index build starts in the background on first access, and the collection is returned
   * without waiting for it.
   */
  lazy val recordBinCltn: RichMongoCollection = {
    val cltn = getCollection("RecordRecycleBin")
    // TTL index: each record expires at the time held in its expireAt field
    val expiryIndexOptions: IndexOptions = new IndexOptions().expireAfter(0L, TimeUnit.SECONDS)
    cltn.createIndexT(Document("expireAt" -> BsonInt32(1)), expiryIndexOptions).runAsyncAndForget
    cltn
  }

  def getCollection(cltnName: String): RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection(cltnName))

  /**
   * A pooled database with this name is preferred; otherwise the database is opened from the
   * shared client.
   */
  def getCollection(databaseName: String, cltnName: String): RichMongoCollection = {

    getPool(databaseName) match {
      case Some(db) => new RichMongoCollection(db.getCollection(cltnName))
      case None =>
        new RichMongoCollection(mongoDB.mongoClient.getDatabase(databaseName).getCollection(cltnName))
    }
  }

  /**
   * The id goes to Json and then through extractString, so an Int32 5 gives "5.0". Unsupported
   * types print a message and give "".
   */
  def idToString(id: BsonValue): String = {
    val json = id match {
      case s: BsonString => Json.fromString(s.getValue)
      case id: BsonObjectId => Json.obj(("$oid", Json.fromString(id.getValue.toString)))
      case n: BsonInt32 => Json.fromInt(n.getValue)
      case n: BsonDouble => Json.fromDouble(n.getValue).getOrElse(Json.Null)
      case e =>
        println(s"Unable to extract id from BsonValue: $e")
        Json.Null
    }
    extractString(json)
  }

  /**
   * None means the Json did not fit the type; for example, 3.5 as Int32Type fails toInt. A Json
   * null is accepted only by Int32Type, which gives BsonNull. For TimestampType, any non-number
   * gives BsonNull.
   */
  def jsonToBsonOpt(dataType: Type, json: Json): Option[BsonValue] = {
    dataType match {
      case StringType       => json.asString.map(BsonString(_))
      case BooleanType      => json.asBoolean.map(BsonBoolean(_))
      case Int32Type        => if (json.isNull) Some(BsonNull()) else json.asNumber.flatMap(n => n.toInt.map(BsonInt32(_)))
      case Int64Type        => json.asNumber.flatMap(n => n.toLong.map(BsonInt64(_)))
      case DoubleType       => json.asNumber.map(n => n.toDouble).map(BsonDouble(_))
      case DecimalType      => json.asNumber.flatMap(n => n.toBigDecimal.map(BsonDecimal128(_)))
      case IsoLocalDateType => json.asString.map(BsonString(_))
      case IsoLocalTimeType => json.asString.map(BsonString(_))
      case TimestampType =>
        json.asNumber match {
          case Some(t) => t.toLong.map(BsonDateTime(_))
          case None    => Some(BsonNull()) // TODO: BsonUndefined vs BsonNull
        }
      case _ =>
        println(s"##Unable to convert json to bson. Type : ${dataType.id}")
        None
    }
  }

  /**
   * Fields are applied in list order, so a later entry for the same path overwrites an earlier
   * one. None entries leave the document unchanged.
   */
  def updateBsonDoc(bsonDocument: Document, fields: List[(String, Option[BsonValue])]): Document = {
    fields.foldLeft(bsonDocument) {
      case (doc, (path, bsonOpt)) =>
        bsonOpt.map(put(doc, path, _)).getOrElse(doc)
    }
  }

  /**
   * Always gives a Left. Only messages containing the E11000 duplicate key code are rewritten.
   */
  def recoverMsg(reply: Throwable): Task[Left[String, Nothing]] = {
    val msg = reply.getMessage
    val newMsg =
      if (msg.contains("E11000")) {
        // pick the field name out of the duplicate key error message
        val regex = "(?<=dup key:)(.*?)(?=:)".r
        // The lookbehind and lookahead take the text between "dup key:" and the next colon, such
        // as " { email", and drop braces, colons and spaces to give "email". With no match, the
        // name is a single space.
        val duplicateField = regex.findFirstIn(msg).map(_.filterNot("{: ".toSet)).getOrElse(" ")
        s"Duplicate key error. Input value for field '$duplicateField' must be unique"
      } else msg
    Task(Left(newMsg))
  }

  /**
   * Both before and after documents keep only editable field paths. The location reads as
   * "collection : recordId".
   */
  def buildAudit(cxt: ActionContext, recordId: String, diffPair: DiffPair, action: Action): Unit = {
    import cxt._
    val keepFields: List[String] = getEditableFields(cxt.recordEditor).map(_.path)
    val docIn = diffPair.optFrom.map(extractFields(_, keepFields))
    val docOut = diffPair.optTo.map(extractFields(_, keepFields))
    val location = s"${getCltnName(cxt.cltn)} : $recordId"
    logChanges(user.name, location, action, DiffPair(docIn, docOut))
  }

  /**
   * The result is always Right; an exception thrown by the audit fails the Task instead.
   */
  def buildAuditT(cxt: ActionContext, recordId: String, diffPair: DiffPair, action: Action): Task[Either[String, Unit]] =
    Task {
      buildAudit(cxt, recordId, diffPair, action)
      Right(())
    }

  def getEditableFields(re: RecordEditor): List[Field] = re.fields.filter(_.editable).map(_.field)

  def extractFields(doc: Document, fields: List[String]): Document =
    fields.foldLeft(Document()) { (out, field) => extractField(doc, field, out) }

  def extractField(in: Document, field: String, out: Document): Document = {
    get(in, field).map(put(out, field, _)).getOrElse(out)
  }

  def getCltnName(cltn: RichMongoCollection): String = cltn.cltn.namespace.getCollectionName

  def extractString(json: Json): String = {
    // Fold order is null, boolean, number, string, array, object. Null gives "", and numbers print
    // as doubles. Array elements are printed compactly and joined with commas, and object entries
    // are also joined with commas.
    json.fold[String]("", _.toString, _.toDouble.toString, identity, _.map(_.noSpaces).mkString(","), _.toList.mkString(","))
  }
}
