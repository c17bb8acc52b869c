/*
 * Stores and serves chainset documents in a Codex collection, and passes HTTP endpoint calls to
 * EndpointHandler. Listing filters by the user's access, omits chain bodies, sorts by name and
 * augments each document with owner, role and workgroup names. Saving strips those names again and
 * sorts the chains before the base manager stores the document. Adds stamp lastModified from the
 * injected clock, while updates overwrite a fixed set of fields. GET query parameters or a POST
 * JSON body become the handler's initJson.
 */
package ambience.etl

import ambience.api.WorkgroupsAPI
import ambience.codex.{URFilter, UUIDDocumentManager}
import ambience.codex.DocumentManager.exists
import ambience.etl.endpoint.{EndpointHandler, EndpointRequest}
import ambience.framework.{ErrorExplanation, URAugment3, UserRoleInfo2}
import ambience.gravity.GravityHelper
import ambience.json.JsonETL
import ambience.module.UserDB.User
import cats.implicits._
import com.alvator.arch.{Clock, LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexDB, CodexFilter, CodexFindOptions, CodexUpdate}
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse}
import com.alvator.mongodb.BsonUtils
import io.circe.{parser, Json}
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.collection.immutable.Document

class ChainSetManager(codexDB: CodexDB, clock: Clock) extends UUIDDocumentManager with LoggingHelper2 {
  implicit val scheduler: Scheduler = Scheduler.global

  // overrides
  lazy val cltnT   = ETLCollections.chainsetsCltnT
  lazy val uniqueKey   = "name"
  lazy val extension   = ".chainset.json"

  // strips the fields that augmentation adds before a chainset is stored
  val UnAugmenter: Json => Json = {
    // The three removals run in list order, and each one drops a field that listing adds, so
    // stored documents carry only the underlying ids.
    val actions: JsonProcessor.Actions = Remove(JsonPath("ownerName")) ::
                                         Remove(JsonPath("access.roleNames")) ::
                                         Remove(JsonPath("workgroupNames")) :: Nil
    json => JsonProcessor.run(actions, json)
  }

  // Starts init on the global scheduler without waiting, so the constructor returns before
  // initialisation finishes.
  init().runToFuture(scheduler)

  // basics

  override def get(user: User): Task[Json] = for {
    filter  <- URFilter.getAccessFilter(user)
    info    <- UserRoleInfo2.load
    wgInfo  <- WorkgroupsAPI.allInfo(user)
    // Requiring a name keeps documents without the unique key out of the listing.
    filters  = CodexFilter.And(filter, exists(uniqueKey))
    options  =
      // Discarding chains keeps the listing small, and ascending name order fixes the array order.
      CodexFindOptions(Some(CodexFindOptions.Discard("chains")), Some(CodexFindOptions.Ascending(uniqueKey)))
    cltn      <- cltnT
    reply     <- cltn.findO(filters, options).toListL
    // Each document is augmented and then rendered as JSON text, and the texts are joined into an
    // array: two documents give "[a,\nb]" and none give "[]".
    presult   = reply.map(URAugment3(info, wgInfo, _)).map(BsonToJsonString(_)).mkString("[", ",\n", "]")
    // A parse failure is logged and yields an empty array, so the task still succeeds.
    json      = parser.parse(presult) match {
                  case Left(err) =>
                    log.error(s"Error parsing BSON json output: $err")
                    Json.fromValues(Nil)

                  case Right(json) => json
                }
  } yield json

  /**
   * Augmented fields are stripped before ChainSorter runs, so the sorter only ever sees storable
   * JSON.
   */
  def fixupJson(json: Json): Json = ChainSorter(UnAugmenter(json))

  // overrides

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] =
    super.save(user, fixupJson(json))

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    val timestamp = BsonDateTime(clock.now)
    // Replaces any lastModified the caller supplied with the clock's current time.
    super.add(user, key, doc.updated("lastModified" -> timestamp))
  }

  override def update(user: User, uuid: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    // Only these six fields and lastModified are written, and any other field in doc is left as
    // stored. The timestamp comes from the database's current time rather than the clock used by
    // add.
    val setName         = CodexUpdate.Set("name", doc("name"))
    val setDescription  = CodexUpdate.Set("description", doc("description"))
    val setAccess       = CodexUpdate.Set("access", doc("access"))
    val setWorkgroups   = CodexUpdate.Set("workgroups", doc("workgroups"))
    val setImports      = CodexUpdate.Set("imports", doc("imports"))
    val setEnabled      = CodexUpdate.Set("enabled", doc("enabled"))
    val setLastModified = CodexUpdate.CurrentTimestamp("lastModified")
    val updates         =
      CodexUpdate.Combine(setName, setDescription, setAccess, setWorkgroups, setImports, setEnabled, setLastModified)

    val ret = for {
      _     <- logInfo(s"updating $key")
      cltn  <- cltnT
      // The edit filter limits the write to a document with this uuid that the user may edit and
      // that has a name.
      _     <- cltn.updateOneT(CodexFilter.And(getEditFilter(user, uuid), exists(uniqueKey)), updates)
    } yield LogMessage.None

    // A failure becomes a logged ErrorExplanation returned as the result, so the task itself does
    // not fail.
    ret.onErrorHandle { ex =>
      val msg = ErrorExplanation("Update failed", BsonUtils.asString(key), ex)
      log(msg)
      msg
    }
  }

  // services and routes

  def endpointRoute(er: EndpointRequest): Task[GravityResponse] =
    // Only GET and POST are routed, and every other method receives the method-not-allowed
    // response.
    if (er.request.method == Gravity.GET)
      endpointRouteGet(er)
    else if (er.request.method == Gravity.POST)
      endpointRoutePost(er)
    else
      Gravity.MethodNotAllowedResponseT

  def endpointRouteGet(er: EndpointRequest): Task[GravityResponse] = for {
    _       <- Task(log.info(s"GET endpoint / ${er.chainSetName} / ${er.chainName}"))
    json     = extractJsonFromGetRequest(er.request)
    reply   <- EndpointHandler(er.copy(initJson = json))
  } yield reply

  def extractJsonFromGetRequest(request: GravityRequest): Json =
    // Each query parameter is stored as a JSON string, so ?a=1&b=x gives {"a":"1","b":"x"} with 1
    // kept as text.
    request.parameters.map.foldLeft(Json.obj()) { case (json, (key, value)) =>
      JsonETL.put(json, key, Json.fromString(value))
    }

  def endpointRoutePost(er: EndpointRequest): Task[GravityResponse] = for {
    _       <- Task(log.info(s"POST endpoint / ${er.chainSetName} / ${er.chainName}"))
    json    <- extractJsonFromPostRequest(er.request)
    reply   <- json match {
                 case Right(json) =>
                   EndpointHandler(er.copy(initJson = json))

                 // The Left already holds the error response, so EndpointHandler is not called.
                 case Left(err) =>
                   Task.now(err)
               }
  } yield reply

  def extractJsonFromPostRequest(request: GravityRequest): Task[Either[GravityResponse, Json]] = {
    // A missing header counts as JSON, and the prefix test also accepts values such as
    // "application/json; charset=utf-8". Any other type gets status 415.
    val contentType = request.headers.get("Content-Type").getOrElse("application/json")
    if (! contentType.startsWith("application/json")) {
      log.warn(s"Can't extract json from contentType $contentType")
      Task.now(Left(GravityResponse(Gravity.Status(415))))
    } else {
      GravityHelper.textT(request).map {
        case Some(str) =>
          // A blank or whitespace-only body is treated as an empty object rather than a parse
          // error.
          if (str.trim.isEmpty)
            EmptyJsonObject.asRight
          else parser.parse(str) match {
            case Right(json) =>
              Right(json)

            case Left(err) =>
              log.error(s"Invalid JSON: $str: $err")
              Left(Gravity.BadRequestResponse)
          }

        // A request with no body at all is rejected with 400.
        case None =>
          Left(Gravity.BadRequestResponse("Missing body"))
      }
    }
  }
}

object ChainSetManager {
  /**
   * Being sealed, matches over these five modes can be checked for exhaustiveness.
   */
  sealed trait EndpointMode
  case object JsonMode extends EndpointMode
  case object JsonRecordMode extends EndpointMode
  case object BytesMode extends EndpointMode
  case object JsonStreamedMode extends EndpointMode
  case object RedirectMode extends EndpointMode
}
