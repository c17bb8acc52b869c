/*
 * Runs against the started program as a user whose only privilege is mod-ownership. The test
 * inserts a second user and two layouts straight into the database. It then checks the module's
 * tabs, the owned list, the refused all-records view and a reassignment through HTTP. The
 * resulting owners are read back from the Layouts collection.
 */
package ambience.ownership

import scala.concurrent.duration._

import ambience.SignedInPlatform
import ambience.module.UserDB
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The ownership module in the running program: a signed-in user's artifacts listed and handed to another user. */
class OwnershipTest extends munit.FunSuite {
  /**
   * The platform's members, such as user, get, post and json, are imported below and used by the
   * test.
   */
  val platform = new SignedInPlatform(Nil, List("mod-ownership"))
  import platform._

  lazy val layouts = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("Layouts"))

  /**
   * Maps each layout's _id to its owner, giving an empty string for a layout without an owner
   * field. Each read waits at most ten seconds.
   */
  def owners: Map[String, String] =
    layouts.findO(Document()).toListL.runSyncUnsafe(10.seconds)
      .map(d => d.get[BsonString]("_id").get.getValue -> d.get[BsonString]("owner").map(_.getValue).getOrElse("")).toMap

  test("the user's own layouts are listed and handed to another user; the all-records view needs the admin privilege") {
    val me = user.id
    // The inserted user document carries no _id, so its id is read back by name to serve as the
    // reassignment target.
    Elixir.get[CodexDB].getAdminCodexCollection("Users").flatMap(_.insertOneT(Document("name" -> "other-user", "enabled" -> true,
      "roles" -> BsonArray(), "privileges" -> BsonArray()))).runSyncUnsafe(10.seconds)
    val other = Elixir.get[UserDB].getUserByName("other-user").runSyncUnsafe(10.seconds).get.id
    layouts.insertManyT(List(
      Document("_id" -> "l1", "name" -> "Mine", "owner" -> me),
      Document("_id" -> "l2", "name" -> "Theirs", "owner" -> "someone-else"))).runSyncUnsafe(10.seconds)
    assertEquals(json(get("/ownership/tabs")).asArray.get.flatMap(_.hcursor.get[String]("id").toOption).toList,
      List("datasets", "etl", "layouts"))
    assertEquals(json(get("/ownership/layouts/owned")).asArray.get.flatMap(_.hcursor.get[String]("name").toOption).toList, List("Mine"))
    // The signed-in user has only mod-ownership, so the all-records view answers 403.
    assertEquals(get("/ownership/layouts/all").statusCode, 403)
    val ids = Json.arr(Json.fromString("l1"), Json.fromString("l2"))
    // Both ids are sent, but the owners read back show only l1 moved; l2 keeps someone-else as its
    // owner.
    assertEquals(post("/ownership/layouts/reassign", Json.obj("RecordIds" -> ids, "userId" -> Json.fromString(other))).statusCode, 200)
    assertEquals(owners, Map("l1" -> other, "l2" -> "someone-else"))
  }
}
