/*
 * Stores DataMixer documents in the DataMixer collection with auditing, unique names and the
 * .data-mixer.json extension. Its listing returns only documents the user may access, each
 * augmented with user and role details, as one JSON array.
 */
package ambience.dataMixer.management

import ambience.codex.{AuditedUUIDDocumentManager, DocumentManager, URFilter}
import ambience.framework.{URAugment2, UserRoleInfo2}
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object DataMixerManager extends AuditedUUIDDocumentManager with LoggingHelper2 {

  override def cltnT: Task[CodexCollection] =
    // memoize caches the collection lookup, so repeated uses of cltnT share one result.
    Elixir.get[CodexDB].getCodexCollection("DataMixer").memoize

  override def uniqueKey: String = "name"
  override def extension: String = ".data-mixer.json"

  override def auditAppender: AuditAPI.AuditAppender      = Elixir.get[AuditAPI.AuditAppender]
  override def auditComponent: AuditAPI.Component         = AuditAPI.Component("DataMixer", "mixer-designer")

  // Returns all accessible documents, augmented with user/role info, as a JSON array
  override def get(user : User): Task[Json] =
    for {
      filter <- URFilter.accessFilterT(user)
      urInfo <- UserRoleInfo2.load
      // Only documents that pass the access filter and have a name field are fetched.
      reply  <- cltnT.flatMap(_.findO(CodexFilter.And(filter, DocumentManager.exists(uniqueKey))).toListL)
    } yield {
      def augment(doc: Document) = URAugment2(urInfo, doc)

      parse(reply.map(doc => augment(doc).toJson()).mkString("[", ",\n", "]")) match {
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          // A parse failure is logged and yields an empty array rather than a failed task.
          Json.fromValues(Nil)
        case Right(json) => json
      }
    }

}
