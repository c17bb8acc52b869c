package ambience.themes

import java.io.ByteArrayInputStream
import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.util.Base64
import java.util.zip.ZipInputStream

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.etl.EtlTestSupport
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.webserver.WebReply
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The themes and theme modules in the running program, used over HTTP by a signed-in user. */
class ThemesTest extends munit.FunSuite {

  lazy val cookie: String = {
    EtlTestSupport.ready
    val id = "theme-user"
    (for {
      users    <- Elixir.get[CodexDB].getAdminCodexCollection("Users")
      _        <- users.insertOneT(Document("_id" -> BsonString(id), "name" -> BsonString(id), "email" -> BsonString(s"$id@127.0.0.1"),
                    "enabled" -> BsonBoolean(true), "roles" -> BsonArray(),
                    "privileges" -> BsonArray(BsonString("mod-themes"), BsonString("mod-theme"))))
      sessions <- Elixir.get[CodexDB].getAdminCodexCollection("Sessions")
      _        <- sessions.insertOneT(Document("_id" -> BsonString(s"$id-session"), "userId" -> BsonString(id),
                    "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L)))
    } yield ()).runSyncUnsafe(10.seconds)
    "elx-session=" + Base64.getEncoder.encodeToString(s"""{"sessionId":"$id-session"}""".getBytes("UTF-8"))
  }

  def request(path: String): HttpRequest.Builder =
    HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path")).header("Cookie", cookie)
  def send(b: HttpRequest.Builder): HttpResponse[String] = TestPlatform.client.send(b.build(), HttpResponse.BodyHandlers.ofString())
  def get(path: String): HttpResponse[String] = send(request(path).GET())
  def post(path: String, body: String): HttpResponse[String] =
    send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)))
  def json(r: HttpResponse[String]): Json = parse(r.body).fold(_ => fail(s"Not JSON (${r.statusCode}): ${r.body}"), identity)

  /** A multipart/form-data post of text fields and, optionally, one file. */
  def postForm(path: String, fields: Map[String, String], file: Option[(String, Array[Byte])] = None): HttpResponse[String] = {
    val boundary = "----theme-boundary"
    val text = fields.map { case (k, v) => s"--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n" }.mkString
    val body = text.getBytes("UTF-8") ++ file.map { case (name, bytes) =>
      s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: application/octet-stream\r\n\r\n"
        .getBytes("UTF-8") ++ bytes ++ "\r\n".getBytes("UTF-8")
    }.getOrElse(Array.emptyByteArray) ++ s"--$boundary--\r\n".getBytes("UTF-8")
    send(request(path).header("Content-Type", s"multipart/form-data; boundary=$boundary").POST(HttpRequest.BodyPublishers.ofByteArray(body)))
  }

  def addTheme(name: String): String = {
    val added = post("/themes/add", s"""{"name":"$name","copyFrom":""}""")
    assertEquals(added.statusCode, 200, added.body)
    json(added).hcursor.get[String]("_id").fold(_ => fail(added.body), identity)
  }

  def fileList(themeId: String): List[Json] = json(get(s"/theme/data/$themeId")).asArray.map(_.toList).getOrElse(fail("no list"))

  test("add a theme, give it a stylesheet in the designer and activate it: its stylesheet is served minified") {
    val themeId = addTheme("Blue")
    assert(get("/themes/data").body.contains("Blue"))
    val saved = postForm(s"/theme/content/$themeId", Map("path" -> "css/blue.css", "content" -> "body {  color : blue ; }"))
    assertEquals(saved.statusCode, 200, saved.body)
    val file = fileList(themeId).find(_.hcursor.get[String]("path").contains("css/blue.css")).getOrElse(fail(fileList(themeId).toString))
    val fileId = file.hcursor.get[String]("_id").fold(_ => fail(file.noSpaces), identity)
    assertEquals(get(s"/theme/content/$fileId").body, "body {  color : blue ; }")

    val activated = send(request(s"/themes/activate/$themeId?active=true").POST(HttpRequest.BodyPublishers.noBody()))
    assertEquals(activated.statusCode, 200, activated.body)
    val served = Elixir.get[ambience.api.ThemeAPI].contentT("css/blue.css", com.alvator.webserver.I18N.Language("en"), Set.empty)
      .runSyncUnsafe(10.seconds)
    served match {
      case ambience.api.ThemeAPI.Bytes(data: com.alvator.arch.SyncDataBytes, Some(_)) => assertEquals(new String(data.bytes, "UTF-8").trim, "body{color:blue}")
      case other                                      => fail(other.toString)
    }
    assertEquals(Elixir.get[ambience.api.ThemeAPI].activeTheme().runSyncUnsafe(10.seconds).map(_.value), Some(themeId))
  }

  test("download a theme as a zip and upload the zip as another theme with the same files") {
    val themeId = addTheme("Green")
    assertEquals(postForm(s"/theme/file/$themeId", Map("name" -> "logo.txt", "path" -> "img/"), Some("logo.txt" -> "green".getBytes)).statusCode, 200)
    val zip = TestPlatform.client.send(request(s"/themes/download/$themeId").GET().build(), HttpResponse.BodyHandlers.ofByteArray())
    assertEquals(zip.statusCode, 200)
    val in = new ZipInputStream(new ByteArrayInputStream(zip.body))
    val entries = Iterator.continually(in.getNextEntry).takeWhile(_ != null).map(_.getName).toList
    assert(entries.exists(_.endsWith("img/logo.txt")), entries)

    val uploaded = postForm("/themes/upload", Map("name" -> "Green copy"), Some("Green.theme.zip" -> zip.body))
    assertEquals(uploaded.statusCode, 200, uploaded.body)
    val copy = json(get("/themes/data")).asArray.get.find(_.hcursor.get[String]("name").contains("Green copy")).getOrElse(fail("no copy"))
    val copyId = copy.hcursor.get[String]("_id").toOption.get
    assert(fileList(copyId).exists(_.hcursor.get[String]("path").contains("img/logo.txt")), fileList(copyId))
  }
}
