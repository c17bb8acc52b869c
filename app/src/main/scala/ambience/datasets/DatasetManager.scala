package ambience
package datasets

import api.WorkgroupsAPI
import framework._, DocumentManager2.exists, JsonBsonConversions._
import module.UserDB.User
import com.alvator.api.AuditAPI.{Action => AAction, _}
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage._
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.{Data, JsonProcessor}
import com.alvator.mongodb.FindOptions
import com.alvator.coredata.JsonProcessor._
import io.circe._, parser._, syntax._
import java.time.{ZonedDateTime, ZoneOffset}
import java.time.format.DateTimeFormatter
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonValue
import org.bson.conversions.Bson
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{ Filters, Projections, Sorts, Updates }
import scala.util.Try

class DatasetManager (module: DatasetsModule) extends AuditedDocumentManager2 with LoggingHelper2 {

  // Implementations for required abstract members from mixin classes
  val auditAppender: AuditAppender = module.auditAppender
  val auditComponent: Component = module.AuditComponent
  implicit lazy val scheduler: Scheduler = Scheduler.global

  // Strips the fields added by augmentation before a document is stored
  val UnAugmenter = {
    val actions = List[Action](
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames")),
      Remove(JsonPath("workgroupNames"))
    )
    (json: Json) => JsonProcessor.run(actions, json)
  }

  // Implementations for abstract members from DocumentManager2
  lazy val cltn = Collections.datasets
  lazy val uniqueKey = "name"

  // Trigger initialization
  init().runToFuture

 /**
  * Save a new or existing Dataset document.
  * @param user Represents the user making the request.
  * @param json The json document representing the Dataset to be saved.
  */
  override def save(user: User, json: Json): Task[LogMessage] = {
    // Strips the fields that get adds by augmentation, so names echoed back by a client are never
    // stored alongside the ids they were derived from.
    val doc = Document(UnAugmenter(json).noSpaces)
    (for {
      // The Either short-circuits, so a missing or bad key is never checked once the id has
      // already failed; only the first error message is returned.
      optId <- extractId(doc)
      key <- extractKey(doc)
    } yield (optId, key)) match {
      case Left(msg)           => Task.now(msg)
      case Right((optId, key)) => optId match {
        case Some(id) => update(user, id, key, doc)
        case scala.None => add(user, key, doc).map {
          // A new document reports its generated _id as a hex string in the Info message.
          case Right(id) => Info(id.getValue.toHexString)
          case Left(msg) => msg
        }
      }
    }
  }

  /**
   * Add a dataset document to the MongoDB collection and creates corresponding `Audit` message.
   * @param user Represents the user making the request.
   * @param key The value of the field designated as the unique key for this type of document.
   * @param doc The document to be inserted.
   */
  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage,BsonObjectId]] =
    super.add(user, key, doc)

  /**
   * Retrieve saved Dataset documents from the database, augmented with user, role and
   * workgroup information.
   * @param user Represents the user making the request.
   * @return The result of the database operation as a Json array.
   */
  def get(user: User): Task[Json] = {
    // The records field is left out of the listing, so get never returns the stored records.
    val excludeRecords = Projections.exclude("records")
    val options = FindOptions(sorts = Some(Sorts.ascending(uniqueKey)), projections = Some(excludeRecords))

    for {
      info   <- UserRoleInfo2.load
      wgInfo <- WorkgroupsAPI.allInfo(user)
      reply  <- {
        def augment(doc: Document): Document = URAugment3(info, wgInfo)(doc)
        cltn.findO(exists(uniqueKey), options).map(augment(_).toJson).toListL
      }
    } yield parse(reply.mkString("[",",","]")) match {
      // A parse failure is logged and yields an empty array rather than a failed Task.
      case Left(err: ParsingFailure) =>
        log.error(s"Error parsing BSON json output: $err")
        Json.fromValues(Nil)
      case Right(json) => json
    }
  }

  /**
   * Updates a saved Dataset document in the MongoDB collection and creates corresponding
   * Audit message. Special processing is needed for Cached datasets.
   * @param user Represents the user making the request.
   * @param id The `_id` value of the document to be updated.
   * @param key The value of the field designated as the unique key for this type of document.
   * @param doc The document containing the updates.
   * @return A log message indicating success or failure.
   */
  override protected def update(user: User, id: BsonObjectId, key: BsonValue, doc: Document): Task[LogMessage] = {
    val dsType = doc.get[BsonString]("datasetType").map(_.getValue)
    // Cached datasets take the field-by-field path, so fields outside updateCached's list keep
    // their stored values.
    if (dsType.contains(DSType.Cached)) updateCached(user, id, key, doc)
    else super.update(user, id, key, doc)
  }

  /**
   * Updates a saved Dataset document of type Cached in the MongoDB collection and creates
   * corresponding Audit message.
   * @param user Represents the user making the request.
   * @param id The `_id` value of the document to be updated.
   * @param key The value of the field designated as the unique key for this type of document.
   * @param doc The document containing the updates.
   * @return A log message indicating success or failure.
   */
  protected def updateCached(
    user: User, id: BsonObjectId, key: BsonValue, doc: Document): Task[LogMessage] = {
    log.info(s"updating cached $key")
    val updates = buildUpdates(doc, List("name", "enabled", "description", "aggregation", "export", "access"))
    // Only documents that still have a name are matched; a database error becomes an
    // ErrorExplanation instead of failing the Task.
    val treply = cltn.updateOneT(
      Filters.and(Filters.eq("_id", id), exists(uniqueKey)), updates
    ).map(_ => None: LogMessage).onErrorHandle(ex =>
      ErrorExplanation("Update failed", ex)
    )
    treply.map { reply =>
      // A key that is not a BSON string gives no name for the audit entry.
      val optName = Try(key.asString).toOption.map(_.getValue)
      // None means success, and an audit entry is appended whether the update succeeded or not.
      val action = AAction(reply == None, id.getValue.toHexString, "Updated", optName)
      val auditMsg = AuditMessage(user.name, auditComponent, action)
      auditAppender.append(auditMsg)
      reply
    }
  }

  /**
   * Creates the update object using the "$set" operator for the fields present in the Dataset
   * document.
   * @param doc The Dataset document containing the updates.
   * @param fields A list of valid field names that may be updated.
   * @return A "combined" object of type Bson containing all the individual updates.
   */
  def buildUpdates(doc: Document, fields: List[String]): Bson = {
    // lastModified is always set; a listed field absent from doc is left as stored, not unset.
    val all = Updates.currentDate("lastModified") :: fields.flatMap(f =>
      doc.get[BsonValue](f).map(v => Updates.set(f, v))
    )
    Updates.combine(all: _*)
  }

  /**
   * Updates the schema field of a saved Dataset document in the MongoDB collection.
   * @param hexId Hex string representation of the `_id` value of the
   *   document to be updated.
   * @param schema The dataset schema to be saved.
   */
  def updateSchema(hexId: String, schema: Data.Schema): Task[Either[LogMessage,Unit]] = {
    // An invalid hex string throws here, before any Task is returned.
    val id = BsonObjectId(hexId)
    log.info(s"updateSchema: $hexId")
    val lastModifiedUpdate = Updates.currentDate("lastModified")
    val fields = schema.fields.map(f => Document(f.asJson.noSpaces).toBsonDocument)
    val schemaUpdate = Updates.set("schema", BsonArray.fromIterable(fields))
    // The etag is the current UTC instant in ISO-8601 form ending in Z, so it changes on every
    // schema update.
    val etag = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT)
    val etagUpdate = Updates.set("etag", BsonString(etag))
    val updates = Updates.combine(lastModifiedUpdate, etagUpdate, schemaUpdate)
    // Database errors are not turned into Left; they surface as a failed Task.
    cltn.updateOneT(Filters.eq("_id", id), updates).map(_ => Right(()))
  }
}
