/*
 * Loads every user and role from the admin database, projected to _id and name, into maps from hex
 * id strings to names. load queries users, then roles, and passes both results to buildInfo.
 */
package ambience.dataMixer.management

import com.alvator.mongodb.MongoDB
import monix.execution.Scheduler
import org.bson.{BsonObjectId, BsonString}
import org.mongodb.scala.{Document, ObservableFuture}
import org.mongodb.scala.model.Projections.include

import scala.concurrent.Future

object UserRoleInfo {
  final case class UserId(value: String)   extends AnyVal
  final case class UserName(value: String) extends AnyVal
  final case class RoleId(value: String)   extends AnyVal
  final case class RoleName(value: String) extends AnyVal

  final case class Info(users: Map[UserId, UserName], roles: Map[RoleId, RoleName])
}

class UserRoleInfo(mongoDB: MongoDB) {
  import UserRoleInfo._

  /**
   * Implicit execution context that the for-comprehension in load uses to chain the futures.
   */
  implicit val exeCxt: Scheduler = Scheduler.global

  lazy val cltn  = mongoDB.database.getCollection("DataMixers")
  lazy val users = mongoDB.admin.getCollection("Users")
  lazy val roles = mongoDB.admin.getCollection("Roles")

  def load(): Future[Info] =
    for {
      userInfo ← users.find.projection(include("_id", "name")).toFuture
      // This query starts only after the users future completes, because it runs inside that
      // future's flatMap.
      roleInfo ← roles.find.projection(include("_id", "name")).toFuture
    } yield buildInfo(userInfo, roleInfo)

  private def buildInfo(userInfo: Seq[Document], roleInfo: Seq[Document]): Info = {
    // A document with no _id or name yields None and is dropped. Each ObjectId key becomes its
    // 24-character hex string.
    val userMap = userInfo.flatMap(
      doc ⇒
        for {
          id   ← doc.get[BsonObjectId]("_id").map(o ⇒ UserId(o.getValue.toHexString))
          name ← doc.get[BsonString]("name").map(s ⇒ UserName(s.getValue))
        } yield (id, name)
    ).toMap

    val roleMap = roleInfo.flatMap(
      doc ⇒
        for {
          id   ← doc.get[BsonObjectId]("_id").map(o ⇒ RoleId(o.getValue.toHexString))
          name ← doc.get[BsonString]("name").map(s ⇒ RoleName(s.getValue))
        } yield (id, name)
    ).toMap

    // If a key repeats, toMap keeps the later entry.
    Info(userMap, roleMap)
  }
}
