package ambience.artifacts

import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.util.Base64

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.etl.ETLCollections
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The artifact explorer in the running program, used over HTTP by a user holding mod-artifact-explorer. */
class ArtifactExplorerTest extends munit.FunSuite {
  val UserId = "artifacts-user"

  lazy val cookie: String = {
    TestPlatform.started
    val codexDB = Elixir.get[CodexDB]
    (for {
      users    <- codexDB.getAdminCodexCollection("Users")
      _        <- users.insertOneT(Document("_id" -> BsonString(UserId), "name" -> BsonString(UserId), "enabled" -> BsonBoolean(true),
                    "roles" -> BsonArray(), "privileges" -> BsonArray(BsonString("mod-artifact-explorer"))))
      sessions <- codexDB.getAdminCodexCollection("Sessions")
      _        <- sessions.insertOneT(Document("_id" -> BsonString("artifacts-session"), "userId" -> BsonString(UserId),
                    "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L)))
    } yield ()).runSyncUnsafe(30.seconds)
    "elx-session=" + Base64.getEncoder.encodeToString("""{"sessionId":"artifacts-session"}""".getBytes("UTF-8"))
  }

  test("the artifacts list holds the stored chain sets and a placeholder for an import that is not there") {
    cookie
    ETLCollections.chainsetsCltnT.flatMap(_.insertOneT(Document("_id" -> BsonString("cs-artifact"),
      "name" -> BsonString("orders"), "imports" -> BsonArray(BsonString("gone"))))).runSyncUnsafe(10.seconds)
    val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}/artifact-explorer/artifacts"))
      .header("Cookie", cookie).GET().build()
    val response = TestPlatform.client.send(request, HttpResponse.BodyHandlers.ofString())
    assertEquals(response.statusCode, 200, response.body)
    val artifacts = parse(response.body).toOption.flatMap(_.asArray).getOrElse(fail(response.body))
    def byName(name: String) = artifacts.find(_.hcursor.downField("name").as[String].toOption.contains(name))
    assert(byName("orders").exists(_.noSpaces.contains("etl-designer/cs-artifact/index.html")), response.body)
    assert(byName("gone").exists(_.noSpaces.contains("<Missing>")), response.body)
  }
}
