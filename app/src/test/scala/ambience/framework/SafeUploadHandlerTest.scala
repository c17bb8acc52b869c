/*
 * Runs the upload handler against a collection in the test platform's database, checking how it
 * answers a new name, a taken name with and without Overwrite, a user who does not own that name,
 * and a taken id, and what is stored afterwards. The object Uploads supplies the collection and
 * the content check, while upload and stored drive it synchronously.
 */
package ambience.framework

import ambience.TestPlatform
import ambience.framework.SafeUploadHandler._
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonString, BsonValue}

class SafeUploadHandlerTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  object Uploads extends SafeUploadHandler {
    /**
     * Defers the lookup until first run and memoizes it, so the platform is started once and every
     * upload and stored call shares one collection.
     */
    lazy val cltnT: Task[CodexCollection] = Task.defer {
      TestPlatform.started
      Elixir.get[CodexDB].getCodexCollection("UploadTest")
    }.memoize
    /**
     * Accepts a document only when it has a string _id and a string name; a missing or non-string
     * field becomes the Left result built by decodingFailed.
     */
    def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
      (for { id <- json.hcursor.get[String]("_id"); name <- json.hcursor.get[String]("name") }
        yield ExtractedInfo(BsonString(id), name)).left.map(decodingFailed("test", _))
  }

  val ann = User("u-ann", "ann", "", Set.empty, Set.empty, enabled = true)
  val bob = User("u-bob", "bob", "", Set.empty, Set.empty, enabled = true)

  def upload(user: User, id: String, name: String, overwrite: Boolean): Result =
    Uploads.handleUpload(user, s"""{"_id":"$id","name":"$name","v":"$id"}""".getBytes("UTF-8"), None, overwrite).runSyncUnsafe()

  def stored(name: String): List[(BsonValue, String)] =
    // Gives each stored document with that name as its _id paired with its owner, and an absent
    // owner reads as the empty string.
    Uploads.cltnT.flatMap(_.findO(CodexFilter.Eq("name", BsonString(name))).toListL).runSyncUnsafe()
      .map(d => d("_id") -> d.get[BsonString]("owner").map(_.getValue).getOrElse(""))

  test("an upload is added; its name is replaced only with Overwrite and only by the owner") {
    assertEquals(upload(ann, "a1", "report", overwrite = false).msg, LogMessage.Info("Upload added successfully"))
    assertEquals(stored("report"), List(BsonString("a1") -> "u-ann"))

    assert(upload(ann, "a2", "report", overwrite = false).msg.isInstanceOf[LogMessage.Error])
    // Overwrite from a user who does not own the stored name is refused, so the store still holds
    // a1 with its first owner.
    assert(upload(bob, "b1", "report", overwrite = true).msg.isInstanceOf[LogMessage.Error])
    assertEquals(stored("report"), List(BsonString("a1") -> "u-ann"))

    assertEquals(upload(ann, "a2", "report", overwrite = true).msg, LogMessage.Info("Upload replaced successfully"))
    assertEquals(stored("report"), List(BsonString("a2") -> "u-ann"))
  }

  test("an upload whose id another document holds is added under a new id") {
    upload(ann, "c1", "first", overwrite = false)
    val result = upload(ann, "c1", "second", overwrite = false)
    assertEquals(result.msg, LogMessage.Info("Upload added with new id"))
    // The added document gets an id other than c1, while the first document keeps c1.
    assert(!result.id.contains(BsonString("c1")))
    assertEquals(stored("first").map(_._1), List(BsonString("c1")))
  }
}
