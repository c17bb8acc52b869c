/*
 * Serves bulk operations on banners: every user may read and write any banner, and setting roles
 * replaces the roles field on the chosen banners, stamps who changed them, then writes an audit
 * entry.
 */
package ambience.banner

import ambience.codex.BulkRoute
import cats.implicits._
import ambience.batch.SetRoles
import com.alvator.api.AuditAPI.{AuditMessage, Success}
import com.alvator.codex.CodexFilter
import com.alvator.codex.CodexUpdate.{Combine, Set}
import ambience.module.UserDB._
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonObjectId}

object MyBulkRoute extends BulkRoute("banner", Collections.bannersT) {

  /**
   * Returns the same filter whatever the user, so neither read nor write access is narrowed.
   */
  override def userWriteAccessFilter(user: User): CodexFilter = CodexFilter.All

  override def userReadAccessFilter(user: User): CodexFilter = CodexFilter.All

  override def doSetRoles(user: User, sr: SetRoles): Task[Unit] = {
    val filter: CodexFilter = buildIdFilter(sr.ids.toSet)
    // role ids that are not valid ObjectIds are skipped
    val rolesArray = BsonArray.fromIterable(
      sr.roles.flatMap( rId => scala.util.Try(BsonObjectId(rId)).toOption)
    )
    val set: Set        = Set("roles", rolesArray)
    val update = Combine(set :: lastModifiedBy(user): _*)
    val json =
      // The audit record holds the raw role strings, including ones dropped from rolesArray.
      Json.obj("roles" -> Json.fromValues(sr.roles.map(value => Json.fromString(value))))
    val action = Success.bulk(sr.ids, "setRoles", Some(json.noSpaces))
    val msg    = AuditMessage(user.name, auditComponent, action)
    for {
      cltn <- Collections.bannersT
      result <- cltn.updateManyT(filter, update)
      // The audit entry is appended only after updateManyT completes.
      _      <- Task.now(auditAppender.append(msg))
    } yield ()
  }

}
