package ambience.etl

import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.nio.ByteBuffer
import java.util.Base64

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.api.{Lifecycle, NoLifecycle}
import ambience.module.UserDB
import ambience.module.UserDB._
import ambience.queue.SystemQueueManager
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.bson.RawBsonDocument
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The running program (`ambience.TestPlatform`, which mounts Main's modules) with a signed-in user who
 * holds the etl and etl-designer privileges, and HTTP calls made as that user.
 */
object EtlTestSupport {
  val user: User = User("etl-user", "etl-tester", "etl-tester@127.0.0.1", Set.empty, Set("mod-etl", "mod-etl-designer"), true)
  val SessionId  = "etl-test-session"

  /** The user store of the tests: the sign-in service is not part of them. */
  object TestUsers extends UserDB {
    def getUserById(id: String): Task[Option[User]]       = Task.now(Option.when(id == user.id)(user))
    def getUserByName(name: String): Task[Option[User]]   = Task.now(Option.when(name == user.name)(user))
    def getUserIdNames: Observable[UserIdName]            = Observable(UserIdName(user.id, user.name, true))
    def getRoles: Observable[Role]                        = Observable.empty
    def getRoleIdNames: Observable[RoleIdName]            = Observable.empty
    def getRoleByName(name: String): Task[Option[Role]]   = Task.now(None)
    def getUsersWithRole(role: Role): Observable[UserIdName] = Observable.empty
    def getPrivileges: Observable[Privilege]              = Observable.empty
    def getPrivilege(name: String): Task[Option[Privilege]] = Task.now(None)
    def getUsersWithPrivilege(privilege: Privilege): Observable[UserIdName] = Observable.empty
    def addPrivilege(name: String, description: String): Task[Privilege] = Task.now(Privilege(name, name, description))
  }

  lazy val ready: Unit = {
    TestPlatform.started
    if (Elixir.getOpt[UserDB].isEmpty) Elixir.registerInstance[UserDB](TestUsers)
    // the platform user, where the sign-in server's user database reads it
    Elixir.get[CodexDB].getAdminCodexCollection("Users").flatMap(_.insertOneT(Document("_id" -> BsonString(user.id),
      "name" -> BsonString(user.name), "email" -> BsonString(user.email), "enabled" -> org.mongodb.scala.bson.BsonBoolean(true),
      "roles" -> org.mongodb.scala.bson.BsonArray(),
      "privileges" -> org.mongodb.scala.bson.BsonArray.fromIterable(user.privileges.toList.map(BsonString(_)))))).runSyncUnsafe(10.seconds)
    if (Elixir.getOpt[Lifecycle].isEmpty) Elixir.registerInstance[Lifecycle](NoLifecycle)
    if (Elixir.getOpt[SystemQueueManager].isEmpty) Elixir.register[SystemQueueManager]
    val session = Document("_id" -> BsonString(SessionId), "userId" -> BsonString(user.id),
      "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L))
    Elixir.get[CodexDB].getAdminCodexCollection("Sessions").flatMap(_.insertOneT(session)).runSyncUnsafe(10.seconds)
    // the chain sets' unique name index, made before the first write: the MongoDB stand-in fails an
    // insert that meets the index being built
    Elixir.get[ChainSetManager].init().runSyncUnsafe(10.seconds)
  }

  val cookie: String =
    "elx-session=" + Base64.getEncoder.encodeToString(s"""{"sessionId":"$SessionId"}""".getBytes("UTF-8"))

  def request(path: String): HttpRequest.Builder = {
    ready
    HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path")).header("Cookie", cookie)
      .timeout(java.time.Duration.ofSeconds(60))
  }

  def get(path: String): HttpResponse[String] =
    TestPlatform.client.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofString())

  def getBytes(path: String): HttpResponse[Array[Byte]] =
    TestPlatform.client.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofByteArray())

  def post(path: String, body: String, contentType: String = "application/json"): HttpResponse[String] =
    TestPlatform.client.send(
      request(path).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
      HttpResponse.BodyHandlers.ofString())

  def json(response: HttpResponse[String]): Json =
    parse(response.body).fold(err => throw new AssertionError(s"Not JSON: ${response.body}: $err"), identity)

  /** The documents of a BSON stream, one after another. */
  def bsonDocuments(bytes: Array[Byte]): List[Document] = {
    val buffer = ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    // a stream that was cut short ends with part of a document, which is left out
    Iterator.unfold(0) { offset =>
      val length = if (offset + 4 <= bytes.length) buffer.getInt(offset) else Int.MaxValue
      Option.when(length <= bytes.length - offset) {
        (Document(new RawBsonDocument(bytes, offset, length)), offset + length)
      }
    }.toList
  }

  def step(stepType: String, json: Json): Json =
    Json.obj("stepType" -> Json.obj("id" -> Json.fromString(stepType)), "name" -> Json.fromString(stepType),
      "description" -> Json.fromString(""), "icon" -> Json.fromString(""), "color" -> Json.fromString(""),
      "json" -> json, "disabled" -> Json.False, "debug" -> Json.False)

  def chain(name: String, steps: Json*): (String, Json) =
    name -> Json.obj("name" -> Json.fromString(name), "steps" -> Json.fromValues(steps))

  /** A chain set owned by the test user, as the etl module stores it. */
  def chainSet(id: String, name: String, chains: (String, Json)*): Json =
    Json.obj("_id" -> Json.fromString(id), "name" -> Json.fromString(name), "description" -> Json.fromString(""),
      "owner" -> Json.fromString(user.id), "access" -> Json.obj("roles" -> Json.arr()), "enabled" -> Json.True,
      "chains" -> Json.fromFields(chains), "imports" -> Json.arr(), "workgroups" -> Json.arr())

  /** A multipart/form-data POST of text fields and one file, as the browser sends uploads. */
  def postForm(path: String, fields: Map[String, String], file: Option[(String, Array[Byte])]): HttpResponse[String] = {
    val boundary = "----etl-test-boundary"
    val parts = fields.toList.map { case (k, v) =>
      s"--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".getBytes("UTF-8")
    } ++ file.toList.map { case (filename, bytes) =>
      s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\nContent-Type: application/octet-stream\r\n\r\n"
        .getBytes("UTF-8") ++ bytes ++ "\r\n".getBytes("UTF-8")
    }
    val body = parts.foldLeft(Array.emptyByteArray)(_ ++ _) ++ s"--$boundary--\r\n".getBytes("UTF-8")
    TestPlatform.client.send(
      request(path).header("Content-Type", s"multipart/form-data; boundary=$boundary")
        .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
      HttpResponse.BodyHandlers.ofString())
  }

  /** Stores a chain set by uploading it to the etl module. */
  def store(cs: Json): Unit = {
    val name     = cs.hcursor.get[String]("name").toOption.get
    val response = postForm("/etl/upload", Map("name" -> name, "overwrite" -> "true"), Some(s"$name.chainset.json" -> cs.noSpaces.getBytes("UTF-8")))
    assert(response.statusCode == 200, s"upload of $name: ${response.statusCode} ${response.body}")
  }
}
