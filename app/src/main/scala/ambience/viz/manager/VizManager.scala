/*
 * Serves and stores visualisation documents in the Mongo collection "Visualisations", keyed by the
 * "name" field. get runs its loads in sequence, fetches the documents the user's access filter
 * allows, augments each one and returns them all as a single JSON array. save strips the read-time
 * fields before handing off to the inherited save. init is started when the object is built.
 */
package ambience.viz.manager

import scala.concurrent.ExecutionContext

import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters

import ambience.api.WorkgroupsAPI
import ambience.framework.DocumentManager2.exists
import ambience.framework.UserRoleInfo2.Info
import ambience.framework._
import ambience.module.UserDB
import ambience.viz.VizManagementModule
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import com.alvator.mongodb.RichMongoCollection

class VizManager(module: VizManagementModule)
  extends AuditedUUIDDocumentManager2 with LoggingHelper2 {

  implicit val exeCxt: ExecutionContext = Scheduler.global

  lazy val cltn: RichMongoCollection = new RichMongoCollection(
    module.mongoDB.database.getCollection[Document]("Visualisations"))

  lazy val uniqueKey: String = "name"
  lazy val extension          = ".visualisation.json"
  val auditAppender: AuditAppender = module.auditAppender
  val auditComponent: Component    = module.AuditComponent

  // Removes ownerName and access.roleNames before a document is saved
  val UnAugmenter: Json => Json = {
    val actions = List(
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames"))
    )
    json => JsonProcessor.run(actions, json)
  }

  // Runs init asynchronously; the constructor does not wait for the resulting future.
  init().runToFuture(Scheduler.global)

  override def get(user: UserDB.User): Task[Json] = for {
    // Maps role id to role name; rolesList uses this map to turn stored role ids into display
    // names.
    roleMap       <- Elixir.get[UserDB].getRoleIdNames.map(r =>
      r.id -> r.name).toListL.map(_.toMap)
    userInfo      <- UserRoleInfo2.load
    accessDoc     <- URFilter2.accessFilterT(user)
    workgroupInfo <- WorkgroupsAPI.allInfo(user)
    vizDocs       <- getVizDocsT(accessDoc)
    json          <- Task(buildAugmentedJson(
                       vizDocs, userInfo, workgroupInfo, roleMap))
  } yield json

  private
  def buildAugmentedJson(
    docs         : List[Document],
    userRoleInfo : Info,
    workgroupInfo: WorkgroupsAPI.Info,
    roleMap      : collection.Map[String, String]
  ): Json = {
    def augment(doc: Document): Document = {
      val aug = URAugment3(userRoleInfo, workgroupInfo, doc)
        .updated("roleList", rolesList(doc, roleMap))
      // The default is added only when the field is absent, so an explicit false is kept.
      if(!aug.contains("enabled")) aug.updated("enabled", true) else aug
    }
    // Each BSON document is rendered as JSON text and the pieces are joined into one array
    // literal; an empty list gives "[]".
    val jsonStr = docs.map(augment).map(_.toJson).mkString("[", ",\n", "]")
    parse(jsonStr) match {
      // If parsing fails, the error is logged and an empty JSON array is returned, so the Task
      // does not fail.
      case Left(err)   =>
        log.error(s"Error parsing BSON json output: $err")
        Json.fromValues(Nil)
      case Right(json) => json
    }
  }

  private
  def getVizDocsT(accessFilter: Bson): Task[List[Document]] = {
    // Documents without a name field are skipped even when access allows them.
    val filter: Bson = Filters.and(accessFilter, exists(uniqueKey))
    cltn.findO(filter).toListL
  }

  override
  def save(user: UserDB.User, json: Json): Task[Either[LogMessage, Json]] =
    super.save(user, UnAugmenter(json))

  /**
   * For example, roles ["r1","r9"] with only r1 mapped to Admin gives "Admin " because an unknown
   * id becomes an empty string. Non-string entries are dropped, and a missing access or roles
   * field gives "".
   */
  def rolesList(doc: Document, roleMap: collection.Map[String, String]): String = {
    (for {
      access  <- doc.get[BsonDocument]("access").map(Document(_))
      roles   <- access.get[BsonArray]("roles")
      roleStr <- {
        val arr =
          (roles.getValues.toArray()).collect { case x: BsonString  => x }
        Some(arr.collect { case x => roleMap.getOrElse(x.getValue, "") }.mkString(" "))
      }
    } yield roleStr).getOrElse("")
  }

}
