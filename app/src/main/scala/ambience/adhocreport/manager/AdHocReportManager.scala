/*
 * Serves ad hoc report documents from the "AdHocReport" Mongo collection, adding display names
 * when they are read and removing them before they are saved. get runs in order: it builds the
 * user's access filter, loads user/role and workgroup info, queries matching reports sorted by
 * name, and then joins the augmented documents into one JSON array. save strips the added fields
 * and hands the result to the inherited save.
 */
package ambience
package adhocreport
package manager

import io.circe._
import io.circe.parser._
import ambience.adhocreport.AdHocReportManagementModule
import ambience.api.WorkgroupsAPI
import ambience.framework._
import ambience.module.UserDB.User
import cats.implicits._
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove, run}
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.Sorts._

class AdHocReportManager(module: AdHocReportManagementModule)
  extends AuditedUUIDDocumentManager2 with LoggingHelper2 {

  implicit val exeCxt: Scheduler = Scheduler.global
  lazy val cltn = new RichMongoCollection(module.mongoDB.database.getCollection("AdHocReport"))
  lazy val uniqueKey = "name"

  lazy val extension = ".adhoc-report.json"

  val auditAppender: AuditAppender = module.auditAppender
  val auditComponent: Component = module.AuditComponent

  // Strips the augmented user/role/workgroup fields before saving
  val UnAugmenter: Json => Json = {
    def remove(path: String) = Remove(JsonPath(path))
    val actions = List("ownerName", "access.roleNames", "workgroupNames").map(remove)
    json => run(actions, json)
  }

  override def get(user: User): Task[Json] = {
    for {
      // These steps run one after another, and a failure in any of them fails the returned Task.
      accessDoc <- URFilter2.accessFilterT(user)
      userInfo <- UserRoleInfo2.load
      workgroupInfo <- WorkgroupsAPI.allInfo(user)
      adhocReportDocs <- getAdhocReportsT(accessDoc)
      json <- Task(buildAugmentedJson(adhocReportDocs, userInfo, workgroupInfo))
    } yield json
  }

  private def getAdhocReportsT(accessFilter: org.bson.conversions.Bson) : Task[List[Document]] = {
    // Only documents that pass the access filter and have a name field are returned.
    val filter = and(accessFilter, DocumentManager2.exists(uniqueKey))
    val opt = FindOptions.sorts(ascending(uniqueKey))

    cltn.findO(filter, opt).toListL
  }

  private def buildAugmentedJson(docs: List[Document], userRoleInfo: UserRoleInfo2.Info, workgroupInfo: WorkgroupsAPI.Info) = {
    def augment(doc: Document) = URAugment3(userRoleInfo, workgroupInfo, doc)

    // Two documents become "[{...},\n{...}]", and an empty list becomes "[]", which still parses.
    val jsonStr = docs.map(augment)
      .map(_.toJson)
      .mkString("[", ",\n", "]")

    // A parse failure is logged and replaced by an empty array, so the caller never receives the
    // error.
    parse(jsonStr) match {
      case Left(err) =>
        log.error("Error parsing BSON json output: " + err)
        Json.fromValues(Nil)

      case Right(json) => json
    }
  }

  override def save(user: User, json: Json) = super.save(user, UnAugmenter(json))

}
