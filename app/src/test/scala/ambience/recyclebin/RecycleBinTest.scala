/*
 * Runs as a user whose only privilege is mod-recycle-bin. Binned documents are placed straight
 * into the Layouts and RepositoryRecycleBin collections. Listing, restoring and deleting are then
 * driven through HTTP, and the collections are read back afterwards. A binned layout has a
 * name-deleted field where a live one has name.
 */
package ambience.recyclebin

import scala.concurrent.duration._

import ambience.SignedInPlatform
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The recycle bin in the running program: binned artifacts listed, restored and deleted for their owner. */
class RecycleBinTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-recycle-bin"))
  import platform._

  /**
   * Wraps the named collection of the program's main database; a new wrapper is made on each call.
   */
  def cltn(name: String) = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection(name))
  def docs(name: String): List[Document] = cltn(name).findO(Document()).toListL.runSyncUnsafe(10.seconds)
  /**
   * Names of binned items in a list response; entries without name-deleted are skipped.
   */
  def names(j: Json): List[String] = j.asArray.get.toList.flatMap(_.hcursor.get[String]("name-deleted").toOption)

  test("the owner's binned layouts are listed, one restored in place of the live layout of its name, one deleted; admin views need the admin privilege") {
    val me = user.id
    cltn("Layouts").insertManyT(List(
      Document("_id" -> "b1", "name-deleted" -> "Sales", "owner" -> me),
      Document("_id" -> "b2", "name-deleted" -> "Old", "owner" -> me),
      Document("_id" -> "b3", "name-deleted" -> "Theirs", "owner" -> "someone-else"),
      Document("_id" -> "live", "name" -> "Sales", "owner" -> me))).runSyncUnsafe(10.seconds)
    // b3 belongs to someone-else and is left out of the list, and the live layout has no
    // name-deleted, so only two names appear.
    assertEquals(names(json(get("/recycle-bin/layout/data"))).sorted, List("Old", "Sales"))
    assertEquals(get("/recycle-bin/layout/data-admin").statusCode, 403)
    // b1 shares the name Sales with the live layout, so restoring swaps them: b1 gains name and
    // live is left with name-deleted.
    assertEquals(get("/recycle-bin/layout/restore/b1").body, "Current item and recycled contents swapped")
    assertEquals(get("/recycle-bin/layout/delete/b2").statusCode, 200)
    // Deleting b3 answers 200, but the map below shows b3 still stored.
    assertEquals(get("/recycle-bin/layout/delete/b3").statusCode, 200)
    // Maps each remaining _id to whether it is live: b2 is gone, b1 is live, and live and b3 stay
    // binned.
    assertEquals(docs("Layouts").map(d => d("_id").asString.getValue -> d.contains("name")).toMap,
      Map("b1" -> true, "live" -> false, "b3" -> false))
  }

  test("a binned repository file is restored at its path, its missing folders created") {
    val id = new BsonObjectId
    cltn("RepositoryRecycleBin").insertOneT(Document("_id" -> id, "path" -> "/docs/a/report.txt", "type" -> "file",
      "owner" -> user.id)).runSyncUnsafe(10.seconds)
    assertEquals(json(post("/recycle-bin/repository/data", Json.arr())).asArray.get.flatMap(_.hcursor.get[String]("name").toOption),
      Vector("report.txt"))
    // The restore URL carries the ObjectId in hex form.
    assertEquals(get(s"/recycle-bin/repository/restore/${id.getValue.toHexString}").body, "Restore complete")
    // beside the folders the repository makes at its start (/, /User, /Temp)
    val items = docs("Repository").map(d => d[BsonString]("path").getValue -> d[BsonString]("type").getValue).toSet
    // The file and each folder on its path, /docs and /docs/a, must exist.
    assert(Set("/" -> "folder", "/docs" -> "folder", "/docs/a" -> "folder", "/docs/a/report.txt" -> "file").subsetOf(items), items)
    // A successful restore leaves the bin empty.
    assertEquals(docs("RepositoryRecycleBin"), Nil)
  }
}
