/*
 * Rebuilds a cached dataset from a source dataset and reports the outcome as a GravityResponse.
 * run reads the source's schema from the dataset collection, builds all of the source's records
 * with empty parameters, then overwrites the cache document's schema, records, count, modification
 * details and etag in a single update. apply maps the resulting log message to a response and
 * turns any failure in those steps into a bad-request response.
 */
package ambience
package datasets

import ambience.api.Datasets
import ambience.module.UserDB.User
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity
import com.alvator.gravity.GravityResponse
import _root_.io.circe.Json
import java.time.{ZoneOffset, ZonedDateTime}
import java.time.format.DateTimeFormatter
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonInt32, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Updates._

object BuildCache extends LoggingHelper2 {
  def apply(module: DatasetsModule, user: User, cache: Datasets.Name, from: Datasets.Name): Task[GravityResponse] = {
    run(module, user, cache, from).map(asGravityResponse).onErrorRecover {
      case ex: Throwable ⇒ //catch any Task failures along the way
        log.error(s"BuildCache(user=${user.name} cache=$cache from=$from) Failed: $ex", ex)
        // getMessage can be null, and in that case the fixed fallback text is sent instead.
        val msg = Option(ex.getMessage).getOrElse("Error writing record")
        Gravity.BadRequestResponse(msg)
    }
  }

  def run(module: DatasetsModule, user: User, cache: Datasets.Name, from: Datasets.Name): Task[LogMessage] =
    for {
      schema  ← getSchema(module, from)
      records ← module.datasetsAPI.buildRecords(user, from, Datasets.Parameters(Json.obj())).toListL
      msg     ← updateCache(module, user, cache, schema, records)
    } yield msg

  /**
   * None means success with an empty response and Info carries text. Any other message, such as
   * the Warn from updateCache, becomes a bad request.
   */
  def asGravityResponse(msg: LogMessage) = msg match {
    case LogMessage.None    ⇒ GravityResponse()
    case m: LogMessage.Info ⇒ GravityResponse.text(m.msg)
    case m                  ⇒ Gravity.BadRequestResponse(m.msg)
  }

  /**
   * A missing dataset, or one without a schema array, yields EmptySchema rather than a failure.
   */
  def getSchema(module: DatasetsModule, name: Datasets.Name): Task[BsonValue] = {
    val filters = Filters.eq("name", name.value)
    module.datasetManager.cltn
      .findO(filters)
      .firstOptionL
      .map(_.flatMap(_.get[BsonArray]("schema")).getOrElse(EmptySchema))
  }

  val EmptySchema = BsonArray.fromIterable(Nil)

  def updateCache(module: DatasetsModule, user: User, name: Datasets.Name, schema: BsonValue, records: List[Document])
    : Task[LogMessage] = {
    log.info(s"Updating cache for $name with ${records.length} records")
    // Only documents whose datasetType is "Cached" match, so a non-cached dataset with the same
    // name is left untouched.
    val filters = Filters.and(Filters.eq("name", BsonString(name.value)), Filters.eq("datasetType", BsonString("Cached")))
    // The etag is the current UTC instant in ISO-8601 form, so it changes on every rebuild.
    val updates = combine(
      set("schema", schema),
      set("records", records.map(_.toBsonDocument)),
      set("recordCount", BsonInt32(records.length)),
      currentDate("lastModified"),
      set("lastModifiedBy", BsonString(user.name)),
      set("etag", BsonString(ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT)))
    )
    module.datasetManager.cltn.updateOneT(filters, combine(updates)).map { reply ⇒
      // A matched count other than one, including zero when no cached dataset has this name, gives
      // a Warn.
      if (reply.getMatchedCount == 1) LogMessage.None else LogMessage.Warn(s"Cached dataset $name not found")
    }
  }
}
