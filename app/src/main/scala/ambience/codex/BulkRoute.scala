/*
 * Serves bulk actions on one module's collection behind the module-privilege check. handler builds
 * the four POST routes for the requesting user. Each set-* handler decodes a JSON body, logs, and
 * calls update. update narrows the ids to documents passing the write access filter, applies the
 * change with lastModified and lastModifiedBy stamps, then appends one audit message. download
 * decodes the id list, hands a single id to SingleDownload and several to BulkDownload, and audits
 * the action each one returns.
 */
package ambience.codex

import ambience.batch.{SetEnabled, SetRoles, SetWorkgroups}
import ambience.gravity.GravityHelper
import ambience.module.RouteHelper
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{AuditAppender, AuditMessage, Component, Success}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexFilter, CodexUpdate}
import com.alvator.gravity.Gravity.{BadRequestResponseT, Handler, OkResponse, POST}
import com.alvator.gravity.{GravityRoute, GravitySystem}
import io.circe.generic.auto._
import io.circe.parser.decode
import monix.eval.Task
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonString}

/**
 * Actions on several documents of a module's collection at once, for users with the module's
 * privilege (mounted at `bulk`): POST `set-enabled` (SetEnabled), `set-roles` (SetRoles, the
 * roles that may see them), `set-workgroups` (SetWorkgroups) as JSON bodies, and `download`
 * (form items `filename`, `extension`, `ids` as a JSON array): one document as its file, several
 * as a zip. Changes reach only the documents the user may see; each is audited.
 */
class BulkRoute(moduleId: String, cltnT: Task[CodexCollection]) extends LoggingHelper2 {

  /**
   * Lazy, so the appender is looked up in Elixir only on first use rather than when the route is
   * built.
   */
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent: Component = Component(moduleId, "bulk")

  /** The field the download names files by. */
  def nameField: String = "name"

  /**
   * Read and write access use the same URFilter rule: the owner, or one of the user's enabled
   * roles.
   */
  def userReadAccessFilter(user: User): CodexFilter = URFilter.accessFilter(user)
  def userWriteAccessFilter(user: User): CodexFilter = URFilter.accessFilter(user)

  /**
   * Ids arrive as strings and are matched against _id as BSON strings.
   */
  def stringToId(id: String): BsonValue = BsonString(id)

  def buildIdFilter(ids: Set[String]): CodexFilter = CodexFilter.In("_id", ids.map(stringToId))

  /** Stamps who changed the documents and when. */
  def lastModifiedBy(user: User): List[CodexUpdate] =
    // Added to every bulk change, so each updated document records who changed it and a
    // server-side timestamp.
    List(CodexUpdate.CurrentTimestamp("lastModified"), CodexUpdate.Set("lastModifiedBy", BsonString(user.id)))

  lazy val handler: Handler = RouteHelper.withModUser(moduleId) { user =>
    GravitySystem.fromRoutes(List(
      GravityRoute.pathOnly(POST, "set-enabled", setEnabled(user)),
      GravityRoute.pathOnly(POST, "set-roles", setRoles(user)),
      GravityRoute.pathOnly(POST, "set-workgroups", setWorkgroups(user)),
      GravityRoute.pathOnly(POST, "download", download(user))
    ))
  }

  def setEnabled(user: User): Handler = GravityHelper.withJsonBody { json => _ =>
    json.as[SetEnabled] match {
      // A body that doesn't decode as SetEnabled gets a 400 and nothing is changed.
      case Right(se) => log.infoT(s"${user.name} setEnabled $se") >> doSetEnabled(user, se).map(_ => OkResponse)
      case Left(_)   => BadRequestResponseT("Can't parse SetEnabled")
    }
  }

  def setRoles(user: User): Handler = GravityHelper.withJsonBody { json => _ =>
    json.as[SetRoles] match {
      case Right(sr) => log.infoT(s"${user.name} setRoles $sr") >> doSetRoles(user, sr).map(_ => OkResponse)
      case Left(_)   => BadRequestResponseT("Can't parse SetRoles")
    }
  }

  def setWorkgroups(user: User): Handler = GravityHelper.withJsonBody { json => _ =>
    json.as[SetWorkgroups] match {
      case Right(sw) => log.infoT(s"${user.name} setWorkgroups $sw") >> doSetWorkgroups(user, sw).map(_ => OkResponse)
      case Left(_)   => BadRequestResponseT("Can't parse SetWorkgroups")
    }
  }

  def doSetEnabled(user: User, se: SetEnabled): Task[Unit] =
    update(user, se.ids, CodexUpdate.Set("enabled", BsonBoolean(se.b)), "setEnabled", String.valueOf(se.b))

  def doSetRoles(user: User, sr: SetRoles): Task[Unit] =
    update(user, sr.ids, CodexUpdate.Set("access.roles", strings(sr.roles)), "setRoles", sr.roles.mkString(","))

  def doSetWorkgroups(user: User, sw: SetWorkgroups): Task[Unit] =
    update(user, sw.ids, CodexUpdate.Set("workgroups", strings(sw.workgroups)), "setWorkgroups", sw.workgroups.mkString(","))

  private def strings(values: List[String]): BsonArray = BsonArray.fromIterable(values.map(BsonString(_)))

  private def update(user: User, ids: List[String], change: CodexUpdate, verb: String, info: String): Task[Unit] = {
    // Ids the user may not edit are skipped silently: the filter just matches fewer documents, and
    // the updated count is not checked.
    val filter = CodexFilter.And(userWriteAccessFilter(user), buildIdFilter(ids.toSet))
    for {
      cltn <- cltnT
      _    <- cltn.updateManyT(filter, CodexUpdate.Combine(change :: lastModifiedBy(user): _*))
      // The audit lists every requested id, including ids the filter skipped, and is appended only
      // after the update completes.
      _    <- Task(auditAppender.append(AuditMessage(user.name, auditComponent, Success.bulk(ids, verb, Some(info)))))
    } yield ()
  }

  def download(user: User): Handler =
    GravityHelper.formItems("filename", "extension", "ids") { (filename, extension, ids) => _ =>
      // Duplicates are dropped and the ids sorted before the count picks a branch. For example,
      // ["b","a","b"] becomes ["a","b"] and goes to BulkDownload.
      decode[List[String]](ids).map(_.distinct.sorted) match {
        case Right(Nil)       => BadRequestResponseT("No ids selected")
        case Right(id :: Nil) =>
          // A leading dot and surrounding spaces are removed, so ".json " becomes "json". The
          // filename form item is not used for one document, which is named from its own field
          // instead.
          SingleDownload(cltnT, extension.stripPrefix(".").trim, userReadAccessFilter(user), stringToId(id), nameField).map { result =>
            auditAppender.append(AuditMessage(user.name, auditComponent, result.action))
            result.response
          }
        case Right(idList) =>
          BulkDownload(cltnT, extension.stripPrefix(".").trim, userReadAccessFilter(user), filename,
                       idList.map(stringToId).toSet, nameField).map { result =>
            auditAppender.append(AuditMessage(user.name, auditComponent, result.action))
            result.response
          }
        // An ids value that isn't a JSON array of strings gets a 400.
        case Left(_) => BadRequestResponseT("Can't parse ids")
      }
    }
}

object BulkRoute {
  def apply(moduleId: String, cltnT: Task[CodexCollection]): BulkRoute = new BulkRoute(moduleId, cltnT)
}
