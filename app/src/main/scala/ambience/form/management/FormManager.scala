/*
 * Manages stored form documents through an audited UUID document manager, keyed by name, with a
 * .form.json extension. Reads attach fields derived from role and workgroup info. Saves strip
 * those same fields first, so augmented data sent back by a client is not stored.
 */
package ambience.form.management

import ambience.api.WorkgroupsAPI
import ambience.form.MongoHelper._
import ambience.framework._
import ambience.module.UserDB.User
import cats.implicits._
import com.alvator.api.AuditAPI.AuditAppender
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import com.alvator.mongodb.FindOptions
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.model.Filters.and
import org.mongodb.scala.model.Sorts.ascending

//=======================================================================================================================
class FormManager(module : FormManagementModule) extends AuditedUUIDDocumentManager2 with LoggingHelper2 {

    implicit val exeCxt : Scheduler = Scheduler.global

    lazy val cltn       = formsCltn

    lazy val uniqueKey  = "name"

    lazy val extension  = ".form.json"

    val auditAppender : AuditAppender  = module.auditAppender

    val auditComponent = module.AuditComponent

    // Delete fields augmented from related objects before saving to database
    val UnAugmenter : Json => Json  = {
        val actions = List(
            Remove(JsonPath("ownerName")),
            Remove(JsonPath("access.roleNames")),
            Remove(JsonPath("workgroupNames"))
        )
        json => JsonProcessor.run(actions, json)
    }

    // Starts init once at construction as a fire-and-forget future on the global scheduler, so the
    // constructor returns before init finishes.
    init().runToFuture

    override def get(user : User) : Task[Json] = for {
        filter  <- URFilter2.getAccessFilter(user)
        info    <- UserRoleInfo2.load
        wgInfo  <- WorkgroupsAPI.allInfo(user)  //workgroupInfo
        // Only documents that have a name field and pass the user's access filter are returned,
        // sorted by name ascending.
        reply   <- cltn.findO(and(filter, DocumentManager2.exists(uniqueKey)), FindOptions.sorts(ascending(uniqueKey))).toListL
    }
    yield parse(reply.map{d => URAugment3(info, wgInfo, d).toJson}.mkString("[", ",\n", "]")) match {
        // If the joined output fails to parse, the error is logged and an empty JSON array is
        // returned instead of failing the Task.
        case Left(err)      => log.error(s"Error parsing BSON json output: $err")
            Json.fromValues(List[Json]())
        case Right(json)    => json
    }

    override def save(user : User, json : Json) : Task[Either[LogMessage, Json]]    =
        super.save(user, UnAugmenter(json))
}
