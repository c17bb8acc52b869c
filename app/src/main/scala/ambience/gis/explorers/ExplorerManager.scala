/*
 * Serves GIS explorer documents through the audited document manager base, stored in the
 * collection from explorerT and keyed by name. Reads go through get, which limits results to what
 * the user may access and to allowed providers, then adds owner, role and workgroup names. save
 * strips those added names again, and update changes only documents the user may edit.
 * Initialisation starts once, asynchronously, when the instance is built.
 */
package ambience.gis.explorers

import ambience.api.WorkgroupsAPI
import ambience.codex.{AuditedUUIDDocumentManager, URFilter}
import ambience.framework.{ErrorExplanation, UpdateBuilder, UserRoleInfo2, URAugment3}
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.coredata.JsonProcessor._
import com.alvator.mongodb.BsonUtils
import com.alvator.codex.{CodexCollection, CodexFilter, CodexUpdate}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.codex.DocumentManager.exists
import ambience.gis.Collections.explorerT
import ambience.module.UserDB.User

class ExplorerManager(module: ExplorersModule, providers: Set[String]) extends AuditedUUIDDocumentManager with LoggingHelper2 {
  import CodexFilter._
  import URFilter._

  implicit val exeCxt: Scheduler = Scheduler.global

  //--------------------------------------
  // Overrides for AuditedUUIDDocumentManager
  //--------------------------------------

  lazy val cltnT: Task[CodexCollection] = explorerT
  lazy val uniqueKey = "name"
  lazy val extension = ".gis-explorer.json"
  val auditAppender: AuditAppender = module.auditAppender
  val auditComponent: Component = module.AuditComponent

  // Removes the fields added by augmentation before a document is saved
  val UnAugmenter: Json => Json = run(List(
    Remove(JsonPath("ownerName")),
    Remove(JsonPath("access.roleNames")),
    Remove(JsonPath("workgroupNames"))
  ))

  // Runs on the implicit global scheduler; the constructor does not wait for it to finish.
  init().runToFuture

  override def get(user: User): Task[Json] =
    accessFilterT(user).flatMap { filter =>
      UserRoleInfo2.load.flatMap { urInfo =>
        WorkgroupsAPI.allInfo(user).flatMap { wgInfo =>
          val findOptions = com.alvator.codex.CodexFindOptions(
            sorts = Some(com.alvator.codex.CodexFindOptions.Ascending(uniqueKey))
          )
          // Keeps documents with no provider field plus those whose provider is in providers; with
          // providers {"a"}, a document with provider "b" is dropped.
          val providerFilter = Or(NotExists("provider"), In("provider", providers.map(toBV(_))))
          cltnT
            .flatMap(_.findO(And(filter, exists(uniqueKey), providerFilter), findOptions).toListL)
            .map { reply =>
              def augment(doc: Document): Document = URAugment3(urInfo, wgInfo, doc)
              // Each augmented document becomes JSON text, joined into one array string to parse;
              // an empty result gives "[]", an empty array.
              parse(reply.map(augment(_).toJson).mkString("[", ",\n", "]")) match {
                case Left(err) =>
                  log.error(s"Error parsing BSON json output: $err")
                  Json.fromValues(Nil)
                case Right(json) => json
              }
            }
        }
      }
    }

  /**
   * get returns augmented documents, so a client saving back what it received would otherwise
   * store those derived names.
   */
  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] =
    super.save(user, UnAugmenter(json))

  override def update(user: User, uuid: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    val builder: (User, Document) => CodexUpdate = UpdateBuilder.codex(List("name", "enabled"))
    val update: CodexUpdate = builder(user, doc)

    val ret =
      for {
        _ <- logInfo(s"updating $key")
        cltn <- cltnT
        // Besides the edit filter, the document must have a name, as in get.
        _ <- cltn
          .updateOneT(And(getEditFilter(user, uuid), exists(uniqueKey)), update)
      } yield LogMessage.None

    // A failed update comes back as an ErrorExplanation with the key as text instead of failing
    // the Task.
    ret.onErrorHandle(ErrorExplanation("Update failed", BsonUtils.asString(key), _))
  }

  def toBV(s: String): BsonValue = BsonString(s)
}
