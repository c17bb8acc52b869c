/*
 * Stores and serves dashboard view documents keyed by their "name" field. get runs three steps in
 * order: it builds the user's access filter, loads role info, and reads the matching documents
 * sorted by name. Each document is then augmented with derived fields and the results are parsed
 * into one JSON array. save strips those derived fields (ownerName, access.roleNames) before
 * handing off to the parent save, so what get returns can be saved back. Construction also starts
 * init() on the global scheduler.
 */
package ambience
package dashboards

// 3rd party imports
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexFilter, CodexFindOptions}
import com.alvator.coredata.JsonProcessor
import io.circe._
import io.circe.parser._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.collection.immutable.Document
// Application imports
import codex._
import codex.DocumentManager.exists
import framework.{URAugment2, UserRoleInfo2}
import module.UserDB.User

class DashboardViewManager(module: DashboardViewModule) extends AuditedUUIDDocumentManager with LoggingHelper2 {

  implicit val exeCxt: Scheduler = Scheduler.global

  lazy val cltnT: Task[CodexCollection] = Collections.dashboardViewsT

  lazy val uniqueKey: String = "name"

  lazy val extension: String = ".view.json"

  val auditAppender: AuditAppender = module.auditAppender
  val auditComponent: Component = module.AuditComponent

  // Augmented fields: ownerName, access.roleNames
  val UnAugmenter: Json => Json = {
    // Both paths are the fields that augmentation adds on read; leaving out the JSON argument
    // turns run into a reusable Json => Json function.
    val actions =
      JsonProcessor.Remove(JsonProcessor.JsonPath("ownerName")) ::
      JsonProcessor.Remove(JsonProcessor.JsonPath("access.roleNames")) :: Nil
    JsonProcessor.run(actions, _)
  }

  // Started when the manager is constructed; the constructor does not wait for the Future it
  // returns.
  init().runToFuture

  override def get(user: User): Task[Json] = {
    for {
      filter <- URFilter.accessFilterT(user)
      info <- UserRoleInfo2.load
      // Only documents that pass the user's access filter and have a name field are read, in
      // ascending name order.
      reply <- cltnT flatMap (_.findO(
                 CodexFilter.And(filter, exists(uniqueKey)),
                 CodexFindOptions.sorts(CodexFindOptions.Ascending(uniqueKey))
               ).toListL)
    } yield {
      def augment(doc: Document): Document = URAugment2(info, doc)
      // Documents are serialized and joined into array text, so an empty reply becomes "[]". A
      // parse error is logged and yields an empty array instead of failing the Task.
      parse(reply map (augment(_).toJson()) mkString ("[", ",\n", "]")) match {
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          Json.fromValues(Nil)
        case Right(json) =>
          json
      }
    }
  }

  /** Save with the "augmented" fields removed. */
  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] =
    super.save(user, UnAugmenter(json))
}
