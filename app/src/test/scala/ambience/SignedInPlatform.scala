package ambience

import java.net.{Socket, URI, URLEncoder}
import java.net.http.{HttpRequest, HttpResponse}

import scala.concurrent.duration._
import scala.util.Try

import ambience.module.{Module, UserDB}
import ambience.simplesso.identity.{IdentityDB, UserPassword}
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.gravity.netty4.NettyServer
import com.alvator.identity.UserManagement
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import com.typesafe.config.Config
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The program started as TestPlatform starts it, with the given modules mounted besides the configured ones,
 * the given settings, and a user signed in at /sso/login holding the given privileges (named userName,
 * its Users document under the id userId when one is given).
 */
class SignedInPlatform(modules: List[Class[_ <: Module]], privileges: List[String], properties: Map[String, String] = Map.empty,
                       userName: String = "test-user", userId: Option[String] = None) {
  val Password = "correct-horse-9"
  val UserName = userName

  lazy val started: Unit = {
    TestPlatform.mongoServer
    TestPlatform.greenMail
    (TestPlatform.properties ++ properties).foreach { case (k, v) => System.setProperty(k, v) }
    val handler = Main.start(modules)
    val t = new Thread(() => NettyServer.run(handler), "netty")
    t.setDaemon(true)
    t.start()
    val deadline = System.currentTimeMillis + 30000
    while (!Try(new Socket("127.0.0.1", TestPlatform.httpPort).close()).isSuccess && System.currentTimeMillis < deadline)
      Thread.sleep(100)
  }

  lazy val cookie: String = {
    started
    val codexDB = Elixir.get[CodexDB]
    (for {
      identities <- codexDB.getCodexCollection(Elixir.get[Config].getString("elixir.identity.user-collection"))
      _          <- identities.insertOneT(IdentityDB.insertableUserDoc(
                      UserPassword(new BsonObjectId, UserName, true, UserManagement.encrypt(UserName, Password))))
      users      <- codexDB.getAdminCodexCollection("Users")
      _          <- users.insertOneT(Document(userId.map("_id" -> BsonString(_)).toList ++ List(
                      "name" -> BsonString(UserName), "enabled" -> BsonBoolean(true), "roles" -> BsonArray(),
                      "privileges" -> BsonArray.fromIterable(privileges.map(BsonString(_))))))
    } yield ()).runSyncUnsafe(30.seconds)
    val form = Map("username" -> UserName, "password" -> Password, "totp" -> "", "target" -> "/")
      .map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    val signedIn = send(request("/sso/login", signedIn = false)
      .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)))
    assert(signedIn.statusCode == 303, s"sign-in: ${signedIn.statusCode} ${signedIn.body}")
    signedIn.headers.firstValue("Set-Cookie").get.takeWhile(_ != ';')
  }

  /** The signed-in user, as the program knows them. */
  def user: UserDB.User = {
    cookie
    Elixir.get[UserDB].getUserByName(UserName).runSyncUnsafe(10.seconds).get
  }

  def request(path: String, signedIn: Boolean = true): HttpRequest.Builder = {
    started
    val b = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path")).timeout(java.time.Duration.ofSeconds(60))
    if (signedIn) b.header("Cookie", cookie) else b
  }

  def send(b: HttpRequest.Builder): HttpResponse[String] = TestPlatform.client.send(b.build(), HttpResponse.BodyHandlers.ofString())
  def get(path: String): HttpResponse[String] = send(request(path).GET())
  def getBytes(path: String): HttpResponse[Array[Byte]] = TestPlatform.client.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
  def post(path: String, body: Json): HttpResponse[String] = post(path, body.noSpaces)
  /** Posts the body as it is, as JSON unless another content type is given. */
  def post(path: String, body: String, contentType: String = "application/json"): HttpResponse[String] =
    send(request(path).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)))
  /** Posts the JSON body and gives the answer's bytes (an export, a download). */
  def postBytes(path: String, body: String): HttpResponse[Array[Byte]] =
    TestPlatform.client.send(request(path).header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray())
  /** Posts the fields as multipart/form-data, as a browser sends a form. */
  def postForm(path: String, fields: (String, String)*): HttpResponse[String] = postForm(path, fields.toList)
  /** Posts the text fields and the files (file name -> bytes, each in a part "file") as multipart/form-data, as a browser sends uploads. */
  def postForm(path: String, fields: Iterable[(String, String)], files: (String, Array[Byte])*): HttpResponse[String] = {
    val boundary = "----wf-test-boundary"
    val parts = fields.toList.map { case (k, v) =>
      s"--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".getBytes("UTF-8")
    } ++ files.toList.map { case (filename, bytes) =>
      s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\nContent-Type: application/octet-stream\r\n\r\n"
        .getBytes("UTF-8") ++ bytes ++ "\r\n".getBytes("UTF-8")
    }
    val body = parts.foldLeft(Array.emptyByteArray)(_ ++ _) ++ s"--$boundary--\r\n".getBytes("UTF-8")
    send(request(path).header("Content-Type", s"multipart/form-data; boundary=$boundary").POST(HttpRequest.BodyPublishers.ofByteArray(body)))
  }
  /**
   * A MongoDB dataset (of the datasets module) named name over the records, put in the collection of the temp database,
   * saved with the schema the module infers; gives the save's answer.
   */
  def mongoDataset(name: String, collection: String, records: List[Document]): HttpResponse[String] = {
    cookie
    val temp = Elixir.get[MongoDB].temp
    new RichMongoCollection(temp.getCollection(collection)).insertManyT(records).runSyncUnsafe(10.seconds)
    val inferred = json(post(s"/datasets/infer-schema/${temp.name}/$collection", "[]"))
    post("/datasets/data", Json.obj(
      "name" -> Json.fromString(name), "description" -> Json.fromString(""), "enabled" -> Json.True,
      "datasetType" -> Json.fromString("MongoDB"), "database" -> Json.fromString(temp.name),
      "collection" -> Json.fromString(collection), "filters" -> Json.arr(), "aggregation" -> Json.fromString(""),
      "schema" -> inferred.hcursor.downField("fields").focus.getOrElse(inferred),
      "access" -> Json.obj("roles" -> Json.arr())))
  }
  def json(r: HttpResponse[String]): Json = parse(r.body).fold(e => throw new AssertionError(s"Not JSON (${r.statusCode}): ${r.body}"), identity)
}
