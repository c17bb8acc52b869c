/*
 * Serves bulk actions on config records: every user may read and write all of them, and ids are
 * parsed as ObjectIds. Enabling first maps the requested ids through the config manager's key
 * lookup and back, then runs one update and writes an audit entry. Downloads dedupe and sort the
 * posted ids, then pick a single-file or zip download and audit the result's action.
 */
package ambience
package configeditor

import batch._
import codex._
import gravity._
import module._

import cats.implicits._
import com.alvator.api._
import com.alvator.codex._
import com.alvator.gravity._
import com.alvator.gravity.Gravity._
import io.circe.generic.auto._
import io.circe.parser.decode
import monix.eval._
import org.mongodb.scala.bson._

import scala.util.Try
import configeditor.Collections._

class ConfigBulkRoute(
  moduleId: String, cltnT: Task[CodexCollection], configManager: ConfigManager
) extends BulkRoute(moduleId, cltnT) {
  override def userReadAccessFilter(user: UserDB.User): CodexFilter = CodexFilter.All
  override def userWriteAccessFilter(user: UserDB.User): CodexFilter = CodexFilter.All

  override def buildIdFilter(ids: Set[String]): CodexFilter =
    // Ids that are not valid ObjectIds are silently dropped, so {"bad", valid} filters on the
    // valid one only.
    CodexFilter.In("_id", ids.flatMap(s => Try(BsonObjectId(s)).toOption))

  /**
   * A malformed id becomes BsonNull instead of failing the request.
   */
  override def stringToId(id: String): BsonValue = Try(BsonObjectId(id)).toOption.getOrElse(BsonNull())

  override def setEnabled(user: UserDB.User): Handler = GravityHelper.withJsonBody { json => request =>
    json.as[SetEnabled] match {
      case Right(se) =>
        log.info(s"${user.name} setEnabled $se")
        // the requested ids are resolved to keys and back to ids before the update
        val ret: Task[Unit] = for {
          keys <- configManager.getBulkKeys(se.ids)
          ids  <- configManager.getBulkIds(keys)
          _ <- Task.now(println(buildIdFilter(ids.toSet)))
          // The update uses the ids returned by the key round-trip, not the posted ones, with the
          // posted flag.
          _ <- doSetEnabled(user, SetEnabled(ids, se.b))
        } yield ()
        // OK is sent only after the whole task finishes; any failure in it fails the response task
        // instead.
        ret.as(Gravity.OkResponse)
      // A body that does not decode as SetEnabled gets a 400 and changes nothing.
      case Left(_) => Gravity.BadRequestResponseT("Can't parse SetEnabled")
    }
  }

  override def doSetEnabled(user: UserDB.User, se: SetEnabled): Task[Unit] = {
    val filter = CodexFilter.And(userWriteAccessFilter(user), buildIdFilter(se.ids.toSet))
    val update = CodexUpdate.Set("enabled", BsonBoolean(se.b))
    // The audit lists the ids given to this method, with the flag as "true" or "false".
    val action = AuditAPI.Success.bulk(se.ids, "setEnabled", Some(String.valueOf(se.b)))
    val msg = AuditAPI.AuditMessage(user.name, auditComponent, action)
    for {
      cltn <- cltnT
      _ <- cltn.updateManyT(filter, update)
      // Sequenced after updateManyT, so the audit is written only once the update succeeds.
      _ <- Task.now(auditAppender.append(msg))
    } yield ()
  }

  override def download(user: UserDB.User): Handler =
    GravityHelper.formItems("filename", "extension", "ids") {
      (filename, extension, ids) => request =>
        log.info(s"${user.name} download $ids as $filename")
        // The ids arrive as a JSON array string, e.g. ["b","a","b"] becomes List("a","b"), which
        // takes the zip branch.
        decode[List[String]](ids).map(_.distinct.sorted) match {
          case Right(idList) =>
            idList match {
              case Nil =>
                Gravity.BadRequestResponseT("No ids selected")
              case id :: Nil =>
                // Extension cleanup turns ".json " into "json" by stripping the dot, then
                // trimming.
                ConfigSingleDownload(
                  configT,
                  extension.stripPrefix(".").trim,
                  userReadAccessFilter(user),
                  stringToId(id),
                  nameField
                ).map { result =>
                  auditAppender.append(AuditAPI.AuditMessage(user.name, auditComponent, result.action))
                  result.response
                }
              case _ =>
                import AuditAPI._
                Success.bulk(idList, "bulk-download", Some(filename.trim + ".zip"))
                // Ids that fail ObjectId parsing all map to BsonNull and collapse into one set
                // entry.
                ConfigBulkDownload(
                  configT,
                  extension.stripPrefix(".").trim,
                  userReadAccessFilter(user),
                  filename.trim,
                  idList.map(stringToId).toSet,
                  nameField
                ).map { result =>
                  auditAppender.append(AuditAPI.AuditMessage(user.name, auditComponent, result.action))
                  result.response
                }
            }
          case Left(_) =>
            Gravity.BadRequestResponseT("Can't parse ids")
        }
    }
}
