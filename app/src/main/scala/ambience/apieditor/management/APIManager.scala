/*
 * Stores API definitions in the "API" MongoDB collection and controls who can see, publish and
 * download them. Reads and downloads use one access rule: a user sees the documents they own, plus
 * published ones shared with any of their enabled roles. Listing adds role and owner details to
 * each document, and saving removes those added fields before the document is stored. Only the
 * owner can change the published flag. Downloads parse the stored "api" string and return it as
 * JSON or YAML.
 */
package ambience.apieditor.management

import ambience.framework._
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.coredata.AggregationBuilder
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove, run}
import com.alvator.gravity.Gravity.{BadRequestResponse, BadRequestResponseT, NotFoundResponse, OkResponse}
import com.alvator.gravity.GravityResponse
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import io.circe.yaml.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonDocument, BsonString}
import org.mongodb.scala.model.{Filters, Sorts, Updates}

class APIManager(module: APIManagementModule) extends AuditedUUIDDocumentManager2 with LoggingHelper2 {

  implicit val exeCxt: Scheduler = monix.execution.Scheduler.global
  val auditAppender: AuditAppender = module.auditAppender
  val auditComponent: Component = module.AuditComponent

  // Strips the fields added by augmentation before the document is stored
  val UnAugmenter: Json => Json = {
    val actions = List(
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames"))
    )
    json => run(actions, json)
  }

  // Runs asynchronously on the global scheduler, so construction does not wait for init to finish.
  init().runToFuture
  lazy val cltn = new RichMongoCollection(module.mongoDB.database.getCollection("API"))
  lazy val uniqueKey = "name"
  lazy val extension: String = ".api.json"
  lazy val yamlExtension: String = ".api.yaml"

  /**
   * Only documents that pass the access filter and have a "name" are listed, sorted by name. Each
   * one is augmented, the results are joined into a JSON array string, and that string is parsed
   * back. If parsing fails, the error is logged and an empty array is returned.
   */
  override def get(user: User): Task[Json] = for {
    filter <- getAccessFilter(user)
    info <- UserRoleInfo2.load

    reply <- cltn.findO(
      Filters.and(Filters.or(filter), DocumentManager2.exists(uniqueKey)),
      FindOptions.sorts(Sorts.ascending(uniqueKey))).toListL
  } yield  {
    val json = reply.map(doc => URAugment2(info, doc).toJson).mkString("[", ",\n", "]")

    parse(json) match {
      case Left(err) =>
        log.error("Error parsing BSON json output: " + err)
        Json.fromValues(Nil)
      case Right(v) => v
    }
  }

  /**
   * Disabled roles are dropped, so they grant no access.
   */
  def getAccessFilter(user: User): Task[BsonDocument] = Task.now(getAccessFilter(user.id, user.roles.filter(_.enabled).map(_.id)))
  /**
   * For example, uid "u1" with role "r1" builds {"$or":[owner == "u1", {"$and":[access.roles in
   * ["r1"], published == true]}]}.
   */
  def getAccessFilter(uid: String, rids: Set[String]): BsonDocument = {
    val owner = AggregationBuilder.eq("owner", Json.fromString(uid))
    val roles = AggregationBuilder.in("access.roles", rids.map(Json.fromString).toSeq: _*)
    val published = AggregationBuilder.eq("published", Json.fromBoolean(true))
    val json = Json.fromFields(List("$or" -> Json.fromValues(List(owner, Json.fromFields(List("$and" -> Json.fromValues(List(roles, published))))))))

    BsonDocument(json.noSpaces)
  }

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = super.save(user, UnAugmenter(json))

  /**
   * Both the id and the owner must match. A matched count of 1 gives OkResponse even if the status
   * was already set, because the matched count is checked, not the modified count.
   */
  def setPublish(user: User, apiId: String, status: Boolean): Task[GravityResponse] = {
    val idFilter = Filters.eq("_id", BsonString(apiId))
    val ownerFilter: Bson = Filters.eq("owner", BsonString(user.id))

    val optUpdates = for {
      lastModified <- Some(Updates.currentDate("lastModified"))
      api <- Some(Updates.set("published", status))
    } yield Updates.combine(lastModified, api)

    optUpdates match {
      case Some(updates) =>
        cltn.updateOneT(Filters.and(idFilter, ownerFilter), updates).map { reply =>
          if (reply.getMatchedCount == 1) OkResponse
          else {
            val msg = s"Can't update api $apiId with owner ${user.id} (${user.name})"
            log.warn(msg)
            NotFoundResponse(msg)
          }
        }
      case None => BadRequestResponseT
    }
  }

  /**
   * A document with name "billing" and extension ".api.yaml" gives "billing.api.yaml". A document
   * without a name gives "unknown.api.yaml".
   */
  def filenameExtractor(doc: Document, fileExtension: String): String = {
    val name = doc.get[BsonString]("name").map( _.getValue ).getOrElse("unknown")
    name + fileExtension
  }

  /**
   * Any fileFormat other than "json" produces YAML. A document that is missing or not visible to
   * the user gives NotFoundResponse.
   */
  def download(user: User, fileFormat: String, apiId: String): Task[GravityResponse] = {
    getAccessFilter(user).flatMap(filter => cltn.findO(Filters.and(Filters.eq("_id", BsonString(apiId)), filter)).firstOptionL).map {
      case Some(doc) =>
        extractAPIAsJson(doc) match {
        case Right(api) =>
          val ext = if (fileFormat == "json") extension else yamlExtension
          val data = if (fileFormat == "json") api.spaces2 else api.asYaml.spaces2

          val filename = filenameExtractor(doc, ext)

          GravityResponse.json(data).withHeader(GravityResponse.ContentDisposition.attachment(filename))
        case Left(ex) =>
          log.error(s"Can't download $apiId: $ex")
          BadRequestResponse(s"Can't download $apiId")
        }
      case None => NotFoundResponse
    }
  }

  /**
   * A missing "api" field parses as an empty object. Malformed text returns Left.
   */
  private def extractAPIAsJson(doc: Document) = {
    parse(doc.get[BsonString]("api").map( _.getValue ).getOrElse("{}"))
  }
}
