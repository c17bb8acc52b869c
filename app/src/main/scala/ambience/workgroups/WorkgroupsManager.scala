/*
 * Manages workgroup documents in the workgroups collection, adding access filtering, auditing and
 * artifact handling to an audited UUID document manager. Listings return only named documents the
 * user may access. In get they are also sorted by name and augmented with role info before being
 * parsed back as JSON. Saves strip augmenter-only fields first, and a successful delete then
 * clears the workgroup's artifacts from each artifact supplier. Downloads bundle artifacts into a
 * zip, while buildReply wraps JSON as an attachment and records an audit entry.
 */
package ambience.workgroups

import ambience.api.WorkgroupsAPI.IdName
import ambience.codex.{AuditedUUIDDocumentManager, URFilter}
import ambience.framework.{UserRoleInfo2, URAugment2}
import ambience.module.UserDB.User
import ambience.workgroups.Collections.workgroups
import com.alvator.api.AuditAPI.{Action, AuditMessage}
import com.alvator.api.{AuditAPI, CirceAPI}
import com.alvator.arch.{DataBytes, LoggingHelper2}

import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{None => NoMsg}
import com.alvator.codex.CodexFilter.{And, Exists}
import com.alvator.codex.{CodexCollection, CodexFindOptions => FindOptions}
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import com.alvator.gravity.{Gravity, GravityResponse}
import com.alvator.gravity.Gravity.Headers
import com.alvator.gravity.GravityResponse._
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

class WorkgroupsManager(module: WorkgroupsModule) extends AuditedUUIDDocumentManager with LoggingHelper2 {
  import CirceAPI._

  def cltnT: Task[CodexCollection] = workgroups

  lazy val uniqueKey = "name"
  lazy val extension = ".workgroup.json"
  override def auditAppender: AuditAPI.AuditAppender = module.auditAppender
  override def auditComponent = module.AuditComponent

  // This removes fields written by the augmenter but not actually used to store data
  val UnAugmenter: Json => Json = {
    val actions = List(Remove(JsonPath("ownerName")), Remove(JsonPath("access.roleNames")), Remove(JsonPath("roles")))
    json => JsonProcessor.run(actions, json)
  }

  // Initialisation starts on the global scheduler at construction and is not awaited, so early
  // calls may run before it completes.
  init().runToFuture(Scheduler.global)

  override def get(user: User): Task[Json] =
    for {
      filter <- URFilter.accessFilterT(user)
      info   <- UserRoleInfo2.load
      cltn   <- cltnT
      reply  <- cltn.findO(And(Exists(uniqueKey), filter), FindOptions.sorts(FindOptions.Ascending(uniqueKey))).toListL
      // Each augmented document is rendered as text and joined into one JSON array string, e.g.
      // two documents give "[a,\nb]", and none gives "[]".
      output  = reply.map(doc => URAugment2(info, doc).toJson).mkString("[", ",\n", "]")
    } yield parse(output) match {
      // A parse failure is logged and answered with an empty array rather than a failed task.
      case Left(err) =>
        log.error(s"Error parsing BSON json output: $err")
        Json.fromValues(List.empty)

      case Right(json) => json
    }

  def all(user: User): Task[List[IdName]] =
    for {
      filter <- URFilter.accessFilterT(user)
      cltn   <- cltnT
      docs   <- cltn.findO(And(Exists("name"), filter)).toListL
    } yield docs.flatMap(asIdName)

  /**
   * Documents without a string _id or name give None, so all drops them.
   */
  def asIdName(doc: Document): Option[IdName] =
    for {
      id   <- doc.get[BsonString]("_id").map(_.getValue)
      name <- doc.get[BsonString]("name").map(_.getValue)
    } yield IdName(id, name)

  // Once the workgroup is deleted, its artifacts are removed from every supplier
  override def delete(user: User, uuid: String): Task[LogMessage] =
    super.delete(user, uuid).flatMap { reply =>
      // Artifacts are removed only when delete returned no message, meaning it succeeded. The
      // removals run in sequence and the original reply is passed through.
      if (reply == NoMsg) Task.sequence(module.artifactSuppliers.map(as => as.remove(uuid))).as(reply) else Task.now(reply)
    }

  def listAllArtifacts(user: User, uuid: String): Gravity.Handler =
    _ => {
      // One count per supplier, kept in supplier order and encoded as a JSON array. The handler
      // ignores its request argument.
      val all = module.artifactSuppliers.map(ac => new ArtifactReader(ac).countArtifacts(user, uuid))
      Task
        .sequence(all)
        .map(artifacts => artifacts.asJson)
        .map(json)
    }

  override def download(user: User, uuid: String): Task[GravityResponse] =
    BuildDownload(user, uuid, module.artifactSuppliers).map {
      case Right(download) =>
        val headers = Headers(Gravity.Header("Content-Type", "application/zip"), ContentDisposition.attachment(download.filename))
        val bytes   = DataBytes(download.bytes)
        GravityResponse(headers = headers, body = bytes)

      // A failed build is logged and answered as not found.
      case Left(err) =>
        log(err)
        Gravity.NotFoundResponse
    }

  def buildReply(user: User, uuid: String, json: Json): GravityResponse = {
    val filename = filenameExtractor(json)
    val headers  = Headers(Html, ContentDisposition.attachment(filename))
    val bytes    = DataBytes(json.spaces2)
    val reply    = GravityResponse(headers = headers, body = bytes)

    // The audit entry records success only when the reply status is 200.
    val action   = Action(reply.status.code == 200, uuid, "Downloaded")
    val auditMsg = AuditMessage(user.name, auditComponent, action)
    auditAppender.append(auditMsg)

    reply
  }

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = super.save(user, UnAugmenter(json))
}
