/*
 * Manages dashboard documents stored in a collection keyed by "name". Listing returns only
 * dashboards passing the user's access filter, sorted by name, with bulky fields dropped and each
 * document passed through URAugment3 with role and workgroup info. Saving strips the names that
 * augmentation adds, and updates copy a fixed set of fields, then record an audit entry.
 */
package ambience.dashboards

import ambience.api.WorkgroupsAPI
import  ambience.codex.{AuditedUUIDDocumentManager, DocumentManager, URFilter}
import  ambience.framework.{ErrorExplanation, UpdateBuilder, URAugment3, UserRoleInfo2}
import  ambience.module.UserDB.User
import  com.alvator.api.AuditAPI
import  com.alvator.arch.{LogMessage, LoggingHelper2}
import  com.alvator.coredata.JsonProcessor
import  com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import  com.alvator.mongodb.BsonUtils
import  io.circe.Json
import  monix.eval.Task
import  monix.execution.Scheduler
import  org.mongodb.scala.bson.{BsonString, BsonValue}
import  org.mongodb.scala.bson.collection.immutable.Document
import com.alvator.codex.{CodexCollection, CodexFilter, CodexFindOptions}
import CodexFindOptions.{Ascending, Discard}

class DashboardManager (module : DashboardModule) extends AuditedUUIDDocumentManager with LoggingHelper2 {

  implicit val exeCxt: Scheduler = Scheduler.global

  lazy val cltnT      : Task[CodexCollection] = Collections.dashboardsT
  lazy val uniqueKey  : String         = "name"
  lazy val extension  : String         = ".dashboard.json"

  val auditAppender  : AuditAPI.AuditAppender  = module.auditAppender
  val auditComponent : AuditAPI.Component = module.AuditComponent

  // Strips the fields added by augmentation before a dashboard is saved
  val UnAugmenter: Json => Json = {
    val actions = List(Remove(JsonPath("ownerName")), Remove(JsonPath("access.roleNames")),
                                                      Remove(JsonPath("workgroupNames")))
    json => JsonProcessor.run(actions, json)
  }

  // Starts initialisation when the manager is built; the resulting Future is dropped, so
  // construction never waits for it or sees its failure.
  init().runToFuture

  override def get( user: User ): Task[Json] = for {
    filter   <- URFilter.accessFilterT(user)
    urInfo   <- UserRoleInfo2.load
    wgInfo   <- WorkgroupsAPI.allInfo(user)
    reply    <- {
                  // Leaves out these four fields, so the list carries only summary data for each
                  // dashboard.
                  val keep        : Discard      = Discard("filters", "pages", "controls", "properties")
                  val findOptions : CodexFindOptions = CodexFindOptions(sorts = Some(Ascending(uniqueKey)), projections = Some(keep))

                  cltnT.flatMap { _.findO(CodexFilter.And(filter, DocumentManager.exists(uniqueKey)), findOptions).toListL }
                }
  } yield {
    import io.circe.parser

    def augment( doc : Document ) : Document = URAugment3(urInfo, wgInfo, doc)

    // Renders each document to JSON text and joins them into one array, e.g. two documents give
    // "[{...},\n{...}]", then parses it. A parse error is logged and yields an empty array instead
    // of failing the Task.
    parser.parse( reply.map( augment(_).toJson ).mkString("[", ",\n", "]") ) match {
      case Left  (err)  => log.error(s"Error parsing BSON json output: $err")
                           Json.fromValues(Nil)
      case Right (json) => json
    }
  }

  override def save( user: User, json: Json ): Task[Either[LogMessage, Json]] = super.save(user, UnAugmenter(json))

  override def update(user: User, uuid: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    import com.alvator.codex.CodexFilter.And
    import com.alvator.codex.CodexUpdate

    // Only these fields are copied from doc into the update.
    val fields = List("name", "baseI18N", "customI18N", "enabled")
    val update: CodexUpdate  = UpdateBuilder.codex(fields)(user, doc)

    val ret: Task[LogMessage] = for {
      _     <- logInfo(s"updating $key")
      cltn  <- cltnT
      reply <- cltn.updateOneT( And(getEditFilter(user, uuid), DocumentManager.exists(uniqueKey)), update )
    } yield LogMessage.None

    // A failure becomes an ErrorExplanation instead of an error; either outcome goes to
    // auditUpdate, so failed updates are audited too.
    ret onErrorHandle { ex => ErrorExplanation("Update failed", BsonUtils.asString(key), ex) } map { reply =>
      auditUpdate(user, uuid, key, doc, reply)
    }
  }
}
