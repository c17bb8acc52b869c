/*
 * Serves an authenticated POST "download" route that exports module records, reading the form
 * fields filename, extension and ids. The ids field is parsed as a JSON string list, deduplicated
 * and sorted, then routed to SingleDownload for one id or BulkDownload for several. Both paths
 * read through the user's access filter and append an audit message built from the result's
 * action.
 */
package ambience
package i18n.management

import codex.URFilter.accessFilter
import gravity.GravityHelper
import module.{RouteHelper, UserDB}, UserDB.User

import com.alvator.api.*, AuditAPI.{AuditAppender, AuditMessage}
import com.alvator.arch.*
import com.alvator.codex.*
import com.alvator.gravity.*, Gravity.{BadRequestResponseT, Handler, POST}, GravityRoute.path
import io.circe.parser.decode
import monix.eval.Task
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonString

class BulkRoute(moduleId: String, I18NcltnT: Task[CodexCollection], I18NTranslationCltnT: Task[CodexCollection])
  extends LoggingHelper2 {

  def download(user: User) =
    GravityHelper.formItems("filename", "extension", "ids") { (filename, extension, ids) => request =>
      log.info(s"${user.name} download $ids as $filename")
      // For example, ids ["b","a","b"] becomes List(a, b) and goes to the bulk branch, while
      // ["x","x"] collapses to one id and takes the single-download branch.
      decode[List[String]](ids).map(_.distinct.sorted) match
        case Right(Nil) => BadRequestResponseT("No ids selected")

        case Right(head :: Nil) =>
          // An extension of ".csv " becomes "csv": the dot is stripped first, then the spaces are
          // trimmed.
          SingleDownload(I18NcltnT, extension.stripPrefix(".").trim, userReadAccessFilter(user), stringToId(head), nameField).map { result =>
            auditAppender.append(AuditMessage(user.name, auditComponent, result.action))
            result.response
          }

        case Right(idList) =>
          // This bulk audit entry is recorded before BulkDownload runs.
          AuditAPI.Success.bulk(idList, "bulk-download", Some(s"${ filename.trim }.zip"))
          BulkDownload(I18NcltnT, extension.stripPrefix(".").trim,
            userReadAccessFilter(user), filename.trim, idList.map(stringToId).toSet, nameField
          ).map { result =>
            auditAppender.append(AuditMessage(user.name, auditComponent, result.action))
            result.response
          }

        // Reached when ids is not valid JSON for a list of strings.
        case Left(_) => BadRequestResponseT("Can't parse ids")
    }

  def nameField: String = "name"

  val routes: List[GravityRoute] = List(path(POST, "download") { RouteHelper.withModUser(moduleId)(user => download(user)) })

  val handler: Handler = GravitySystem.fromRoutes(routes)

  def userReadAccessFilter(user: User): CodexFilter = accessFilter(user)

  def stringToId(id: String): BsonValue = BsonString(id)

  lazy val auditComponent = AuditAPI.Component(moduleId, "bulk")
  lazy val auditAppender  = Elixir.get[AuditAppender]
}

object BulkRoute:
  /**
   * Ids are wrapped as BsonString, the same form that stringToId produces.
   */
  def buildIdFilter(ids: Set[String]): CodexFilter = CodexFilter.In("_id", ids.map(BsonString(_)).toSet)
end BulkRoute
