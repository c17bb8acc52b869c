package ambience.ie

import java.net.{Socket, URI, URLEncoder}
import java.net.http.{HttpRequest, HttpResponse}

import scala.concurrent.duration._
import scala.util.Try

import ambience.{Main, TestPlatform}
import ambience.module.Module
import ambience.simplesso.identity.{IdentityDB, UserPassword}
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.gravity.netty4.NettyServer
import com.alvator.identity.UserManagement
import com.typesafe.config.Config
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The program started as TestPlatform starts it, with Main's modules and the import, export, upload
 * and download modules mounted, and a user signed in through /sso/login who holds the privileges
 * of these modules and the etl ones.
 */
object IETestSupport {
  val Password = "correct-horse-9"

  val ModuleIds = List("import", "export", "upload", "download", "etl", "etl-designer")

  /** Files over this size are refused by the server (elixir.gravity.max-file-size). */
  val MaxFileSize = 3 * 1024 * 1024

  val modules: List[Class[_ <: Module]] = List(
    classOf[ImportModule], classOf[ExportModule], classOf[ambience.ud.UploadModule], classOf[ambience.ud.DownloadModule])

  lazy val started: Unit = {
    TestPlatform.mongoServer
    TestPlatform.greenMail
    (TestPlatform.properties + ("elixir.gravity.max-file-size" -> MaxFileSize.toString)).foreach { case (k, v) => System.setProperty(k, v) }
    val handler = Main.start(modules)
    val t = new Thread(() => NettyServer.run(handler), "netty")
    t.setDaemon(true)
    t.start()
    val deadline = System.currentTimeMillis + 30000
    while (!Try(new Socket("127.0.0.1", TestPlatform.httpPort).close()).isSuccess && System.currentTimeMillis < deadline)
      Thread.sleep(100)
  }

  /** The session cookie of a user with every module's privilege, signed in at /sso/login. */
  lazy val cookie: String = {
    started
    val name = "ie-user"
    val codexDB = Elixir.get[CodexDB]
    (for {
      identities <- codexDB.getCodexCollection(Elixir.get[Config].getString("elixir.identity.user-collection"))
      _          <- identities.insertOneT(IdentityDB.insertableUserDoc(
                      UserPassword(new BsonObjectId, name, true, UserManagement.encrypt(name, Password))))
      users      <- codexDB.getAdminCodexCollection("Users")
      _          <- users.insertOneT(Document("name" -> BsonString(name), "enabled" -> BsonBoolean(true), "roles" -> BsonArray(),
                      "privileges" -> BsonArray.fromIterable(ModuleIds.map(id => BsonString("mod-" + id)))))
    } yield ()).runSyncUnsafe(30.seconds)
    val form = Map("username" -> name, "password" -> Password, "totp" -> "", "target" -> "/import/index.html")
      .map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    val signedIn = TestPlatform.client.send(request("/sso/login", signedIn = false)
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString())
    assert(signedIn.statusCode == 303, s"sign-in: ${signedIn.statusCode} ${signedIn.body}")
    signedIn.headers.firstValue("Set-Cookie").get.takeWhile(_ != ';')
  }

  def request(path: String, signedIn: Boolean = true): HttpRequest.Builder = {
    started
    val b = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path")).timeout(java.time.Duration.ofSeconds(60))
    if (signedIn) b.header("Cookie", cookie) else b
  }

  def get(path: String): HttpResponse[String] =
    TestPlatform.client.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofString())

  def getBytes(path: String): HttpResponse[Array[Byte]] =
    TestPlatform.client.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofByteArray())

  def postJson(path: String, json: Json): HttpResponse[String] =
    TestPlatform.client.send(request(path).header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(json.noSpaces)).build(), HttpResponse.BodyHandlers.ofString())

  def postBytes(path: String, body: String): HttpResponse[Array[Byte]] =
    TestPlatform.client.send(request(path).header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray())

  /** A multipart/form-data POST of text fields and files, as the browser sends uploads. */
  def postForm(path: String, fields: Map[String, String], files: (String, Array[Byte])*): HttpResponse[String] = {
    val boundary = "----ie-test-boundary"
    val parts = fields.toList.map { case (k, v) =>
      s"--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".getBytes("UTF-8")
    } ++ files.toList.map { case (filename, bytes) =>
      s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\nContent-Type: application/octet-stream\r\n\r\n"
        .getBytes("UTF-8") ++ bytes ++ "\r\n".getBytes("UTF-8")
    }
    val body = parts.foldLeft(Array.emptyByteArray)(_ ++ _) ++ s"--$boundary--\r\n".getBytes("UTF-8")
    TestPlatform.client.send(request(path).header("Content-Type", s"multipart/form-data; boundary=$boundary")
      .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString())
  }

  def json(response: HttpResponse[String]): Json =
    parse(response.body).fold(err => throw new AssertionError(s"Not JSON (${response.statusCode}): ${response.body}: $err"), identity)

  /** The documents of a collection in the given database of the program's MongoDB. */
  def documents(database: String, collection: String): List[Document] =
    com.alvator.mongodb.RichMongoCollection(Elixir.get[com.alvator.mongodb.MongoDB].mongoClient.getDatabase(database).getCollection(collection))
      .findO().toListL.runSyncUnsafe(30.seconds)
}
