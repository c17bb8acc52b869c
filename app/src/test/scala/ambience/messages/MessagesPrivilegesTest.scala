/*
 * Seeds the database with a mod-messages privilege and a role that holds it by ObjectId. Signing
 * in afterwards starts the program. The test then waits until the messages patch is recorded as
 * applied, and checks that a user given only that role can send a message. The seed documents are
 * written before cookie is read, so they are already present when the start runs.
 */
package ambience.messages

import java.net.http.HttpRequest

import scala.concurrent.Await
import scala.concurrent.duration._

import ambience.{SignedInPlatform, TestPlatform}
import ambience.messages.patch.{Patcher, RunPatch}
import ambience.module.UserDB
import com.alvator.arch.Elixir
import monix.execution.Scheduler.Implicits.global
import org.bson.types.ObjectId
import org.mongodb.scala.{MongoClient, SingleObservableFuture}
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Updates}

/** The program started on a database where mod-messages is stored and a role holds it by its id, as the messages patch reads them. */
class MessagesPrivilegesTest extends munit.FunSuite {
  val webRoot = TestPlatform.sourceMain.resolve("web")

  val platform = new SignedInPlatform(List(classOf[MessagesModule]), Nil, Map("ambience.web.root" -> webRoot.toString))
  import platform._

  test("the start stores the modules' privileges, and the patch lets a user holding mod-messages by a role's id send") {
    val modMessages = new ObjectId()
    val role        = new ObjectId()
    // Touching mongoServer starts the embedded MongoDB, so the inserts can reach it before the
    // program itself runs.
    TestPlatform.mongoServer
    val db = MongoClient(s"mongodb://127.0.0.1:${TestPlatform.mongoPort}").getDatabase("ambience")
    Await.result(db.getCollection[Document]("Privileges").insertOne(Document("_id" -> BsonObjectId(modMessages),
      "name" -> BsonString("mod-messages"), "description" -> BsonString(""))).toFuture(), 10.seconds)
    Await.result(db.getCollection[Document]("Roles").insertOne(Document("_id" -> BsonObjectId(role), "name" -> BsonString("messengers"),
      "enabled" -> BsonBoolean(true), "privileges" -> BsonArray(BsonObjectId(modMessages)))).toFuture(), 10.seconds)
    cookie
    val deadline = System.currentTimeMillis + 20000
    // Polls every 200 ms for up to 20 seconds. hasPatch gives an Either, and contains(true) holds
    // only for Right(true).
    while (!Patcher.hasPatch(RunPatch.patchName).runSyncUnsafe(10.seconds).contains(true) && System.currentTimeMillis < deadline)
      Thread.sleep(200)
    assertEquals(Patcher.hasPatch(RunPatch.patchName).runSyncUnsafe(10.seconds), Right(true))
    assert(Elixir.get[UserDB].getPrivileges.map(_.name).toListL.runSyncUnsafe(10.seconds).contains("mod-cms-site-publish"))

    // The signed-in user's roles are replaced by the seeded role alone, so sending can succeed
    // only through that role's privilege id.
    Await.result(db.getCollection[Document]("Users").updateOne(Filters.eq("name", UserName),
      Updates.set("roles", BsonArray(BsonObjectId(role)))).toFuture(), 10.seconds)
    val b    = "----priv-test-boundary"
    val body = List("to" -> user.id, "subject" -> "By role").map { case (k, v) =>
      s"--$b\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n" }.mkString + s"--$b--\r\n"
    val sent = platform.send(request("/messages/send").header("Content-Type", s"multipart/form-data; boundary=$b")
      .POST(HttpRequest.BodyPublishers.ofString(body)))
    // The response body is the assertion message, so a refused send shows the server's reason.
    assertEquals(sent.statusCode, 200, sent.body)
  }
}
