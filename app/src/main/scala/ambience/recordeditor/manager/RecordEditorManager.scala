/*
 * Serves the record editor documents stored in a Mongo collection, adding display-only fields when
 * listing them and removing those fields again before saving. get collects role names, the user's
 * access filter, role info and workgroup info, then queries the documents that carry the unique
 * key. Each document is upgraded to the latest version, augmented, given a roleList field and
 * turned into JSON text, and the texts are parsed as one array. save passes the incoming JSON
 * through UnAugmenter before handing it to the parent manager.
 */
package ambience
package recordeditor
package manager

import ambience.api._
import ambience.framework._
import ambience.module._
import ambience.recordeditor.editor.REUtil
import com.alvator.arch._
import com.alvator.coredata._
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import io.circe.parser._
import monix.eval.Task
import monix.execution.Scheduler
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonTransformer._
import org.mongodb.scala.model.Filters._

import scala.collection.Map
import scala.concurrent._
import JsonProcessor._

import com.alvator.api.AuditAPI.AuditAppender
import com.alvator.api.AuditAPI.Component

class RecordEditorManager(module: RecordEditorManagementModule)
  extends AuditedUUIDDocumentManager2 with LoggingHelper2 {
  import DocumentManager2._
  import URFilter2._
  import UserDB.User
  import UserRoleInfo2.load
  import Migration._

  implicit val exeCxt: ExecutionContext = Scheduler.global

  lazy val cltn: RichMongoCollection = REUtil.recordEditorCltn
  lazy val uniqueKey: String = "name"
  lazy val extension: String = ".recordeditor.json"

  val auditAppender: AuditAppender = module.auditAppender
  val auditComponent: Component = module.AuditComponent

  // Strips the fields added for display before the document is saved
  val UnAugmenter: Json => Json = {
    val actions = List(
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames")),
      Remove(JsonPath("workgroupNames"))
    )
    json => JsonProcessor.run(actions, json)
  }

  override def get(user: User): Task[Json] = {
    for {
      roleMap <- getRoleMap
      bsonDoc <- accessFilterT(user)
      info    <- load
      wgInfo  <- WorkgroupsAPI.allInfo(user)
      // Documents without a name field are left out of the listing.
      reply   <- cltn.findO(and(bsonDoc, exists(uniqueKey))).toListL
    } yield {
      // Each document's JSON text is joined into one array literal, so two documents a and b give
      // "[a,\nb]".
      val toParse = reply.map { doc =>
        val doc2 = updatedToLatestVersion(doc)
        URAugment3(info, wgInfo, doc2)
          .updated("roleList", rolesList(doc2, roleMap))
          .toJson
      }.mkString("[",",\n","]")
      // A parse failure is logged and returns an empty array instead of failing the Task.
      parse(toParse) match {
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          Json.fromValues(Nil)
        case Right(json) => json
      }
    }
  }

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] =
    super.save(user, UnAugmenter(json))

  /**
   * Maps the ids in access.roles to names and joins them with spaces. Unknown ids become empty
   * strings, so ids a and x with a mapped to Admin give "Admin ". Non-string entries are skipped,
   * and a missing access or roles field gives "".
   */
  def rolesList(doc: Document, roleMap: Map[String, String]): String = {
    doc.get[BsonDocument]("access").map(Document(_)).flatMap { access =>
      access.get[BsonArray]("roles").map { roles =>
        roles.getValues.toArray.collect {
          case r: BsonString => roleMap.getOrElse(r.getValue, "")
        }.mkString(" ")
      }
    }
  }.getOrElse("")

  def getRoleMap: Task[Map[String, String]] =
    // toMap keeps the last name when the same id appears more than once.
    Elixir.get[UserDB].getRoleIdNames.map(r => r.id -> r.name).toListL.map(_.toMap)
}
