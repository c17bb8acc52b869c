/*
 * Uses the repository module over HTTP as two signed-in users: admin also holds
 * AccessChecker.AdminPrivilege, and plain holds only mod-repository. Small helpers build the
 * requests, send files as multipart uploads, parse JSON replies and read their alertType. Most
 * tests create folders and files through the actions and check them with children and download.
 * The archive tests and the failing-upload test call ArchiveExtractor and actions.Upload directly.
 * All tests share one running program, so the folders created stay in place for later tests.
 */
package ambience.repository

import java.net.http.{HttpRequest, HttpResponse}
import java.util.Base64

import scala.concurrent.duration._

import ambience.TestPlatform
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The repository module in the running program, used over HTTP by signed-in users. */
class RepositoryModuleTest extends munit.FunSuite {

  /** A user of the platform with the privileges, and the cookie of a session of theirs. */
  def signedIn(id: String, privileges: String*): String = {
    // Waits for the platform to start, inserts the user with the given privileges and a session
    // expiring an hour later, and returns that session's cookie.
    TestPlatform.started
    val codexDB = Elixir.get[CodexDB]
    (for {
      users    <- codexDB.getAdminCodexCollection("Users")
      _        <- users.insertOneT(Document("_id" -> BsonString(id), "name" -> BsonString(id), "email" -> BsonString(s"$id@127.0.0.1"),
                    "enabled" -> BsonBoolean(true), "roles" -> BsonArray(),
                    "privileges" -> BsonArray.fromIterable(privileges.map(BsonString(_)))))
      sessions <- codexDB.getAdminCodexCollection("Sessions")
      _        <- sessions.insertOneT(Document("_id" -> BsonString(s"$id-session"), "userId" -> BsonString(id),
                    "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L)))
    } yield ()).runSyncUnsafe(10.seconds)
    "elx-session=" + Base64.getEncoder.encodeToString(s"""{"sessionId":"$id-session"}""".getBytes("UTF-8"))
  }

  /**
   * Lazy, so each user is inserted only once, on first use.
   */
  lazy val admin: String = signedIn("repo-admin", "mod-repository", AccessChecker.AdminPrivilege)
  lazy val plain: String = signedIn("repo-user", "mod-repository")

  /**
   * Every path given is resolved under /repository/ on the program's HTTP port.
   */
  def request(cookie: String, path: String): HttpRequest.Builder =
    HttpRequest.newBuilder(java.net.URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}/repository/$path")).header("Cookie", cookie)

  def send(b: HttpRequest.Builder): HttpResponse[String] = TestPlatform.client.send(b.build(), HttpResponse.BodyHandlers.ofString())
  def get(cookie: String, path: String): HttpResponse[String] = send(request(cookie, path).GET())
  def post(cookie: String, path: String, body: String): HttpResponse[String] =
    send(request(cookie, path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)))
  /**
   * Fails the test with the status and body when the reply is not JSON. fail returns Nothing, so
   * the fold still yields Json.
   */
  def json(r: HttpResponse[String]): Json = parse(r.body).fold(e => fail(s"Not JSON (${r.statusCode}): ${r.body}"), identity)
  /**
   * The tests expect info on success and error on a refusal; a reply without alertType fails the
   * test.
   */
  def alert(r: HttpResponse[String]): String = json(r).hcursor.get[String]("alertType").fold(e => fail(r.body), identity)

  /** Posts one file as multipart/form-data with the folder path and overwrite. */
  def upload(cookie: String, folder: String, name: String, text: String, overwrite: Boolean = false): HttpResponse[String] = {
    val boundary = "----repo-boundary"
    // Three parts: the folder path, overwrite as the text true or false, and the file itself as
    // text/plain.
    val body = s"--$boundary\r\nContent-Disposition: form-data; name=\"path\"\r\n\r\n$folder\r\n" +
      s"--$boundary\r\nContent-Disposition: form-data; name=\"overwrite\"\r\n\r\n$overwrite\r\n" +
      s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: text/plain\r\n\r\n$text\r\n--$boundary--\r\n"
    send(request(cookie, "upload").header("Content-Type", s"multipart/form-data; boundary=$boundary")
      .POST(HttpRequest.BodyPublishers.ofString(body)))
  }

  def children(cookie: String, folder: String): List[String] =
    // The folder goes into the query string without encoding; entries without a path are skipped.
    json(get(cookie, s"children?path=$folder")).asArray.get.toList.flatMap(_.hcursor.get[String]("path").toOption)

  test("create a folder, upload a file, list it, download it, replace it, delete file and folder") {
    assertEquals(alert(post(admin, "action/add-folder", """{"path":"/","name":"docs"}""")), "info")
    assertEquals(alert(upload(admin, "/docs", "a.txt", "first")), "info")
    assertEquals(children(admin, "/docs"), List("/docs/a.txt"))
    // A download answers with the file's content as its body.
    assertEquals(post(admin, "download", """{"path":"/docs/a.txt"}""").body, "first")
    // The body is read as a stream. The zip's first entry is named a.txt, relative to the zipped
    // folder.
    val zip = TestPlatform.client.send(request(admin, "download-zip").header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString("""{"path":"/docs"}""")).build(), HttpResponse.BodyHandlers.ofInputStream())
    assertEquals(Option(new java.util.zip.ZipInputStream(zip.body).getNextEntry).map(_.getName), Some("a.txt"))

    assertEquals(alert(upload(admin, "/docs", "a.txt", "second")), "error", "no overwrite asked")
    assertEquals(alert(upload(admin, "/docs", "a.txt", "second", overwrite = true)), "info")
    assertEquals(post(admin, "download", """{"path":"/docs/a.txt"}""").body, "second")

    assertEquals(alert(post(admin, "action/delete-file", """{"path":"/docs/a.txt"}""")), "info")
    assertEquals(alert(post(admin, "action/delete-folder", """{"path":"/docs"}""")), "info")
    assert(!children(admin, "/").contains("/docs"))
  }

  test("a folder moves into a sibling folder whose name starts with its own") {
    assertEquals(alert(post(admin, "action/add-folder", """{"path":"/","name":"sales"}""")), "info")
    assertEquals(alert(post(admin, "action/add-folder", """{"path":"/","name":"sales-archive"}""")), "info")
    // /sales-archive starts with the text /sales but is not inside /sales, so the move is
    // accepted.
    assertEquals(alert(post(admin, "action/move-folder", """{"path":"/sales","newParent":"/sales-archive"}""")), "info")
    assertEquals(children(admin, "/sales-archive"), List("/sales-archive/sales"))
  }

  test("others may read but not write until a folder's rules let them; the nearest rules apply") {
    assertEquals(alert(post(admin, "action/add-folder", """{"path":"/","name":"shared"}""")), "info")
    assertEquals(alert(post(admin, "action/add-folder", """{"path":"/shared","name":"team"}""")), "info")
    assertEquals(alert(upload(admin, "/shared/team", "notes.txt", "hello")), "info")

    assertEquals(post(plain, "download", """{"path":"/shared/team/notes.txt"}""").body, "hello")
    // A refused write is checked by its message field rather than by alertType.
    assertEquals(json(upload(plain, "/shared/team", "b.txt", "x")).hcursor.get[String]("message").toOption, Some("Path is not writable"))

    // The rules are defined at /shared and name one user, user-repo-user, with write allowed.
    val rules = """{"path":"/shared","acl":{"path":"/shared","definedAt":"/shared","rules":[{"by":"user-repo-user","write":true}],"users":[],"roles":[]}}"""
    assertEquals(alert(post(admin, "action/access-control-folder", rules)), "info")
    // /shared/team has no rules of its own, so the nearest ones at /shared let plain write there.
    assertEquals(alert(upload(plain, "/shared/team", "b.txt", "x")), "info")
    // the rules name only repo-user: everyone else now loses even reading below /shared
    assertEquals(children(plain, "/shared/team").sorted, List("/shared/team/b.txt", "/shared/team/notes.txt"))
    // The rules at /shared do not cover /User, and plain cannot write there.
    assertEquals(json(get(plain, "user-acl?path=/User")), Json.obj("canWrite" -> Json.False))
  }

  test("an archive entry naming a parent folder is not written outside the extraction folder") {
    val zip = java.io.File.createTempFile("repo-entries", ".zip")
    val out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))
    // A single entry whose name climbs one folder up from wherever it is extracted.
    out.putNextEntry(new java.util.zip.ZipEntry("../repo-outside.txt")); out.write("x".getBytes("UTF-8")); out.close()
    val outside = new java.io.File(System.getProperty("java.io.tmpdir"), "repo-outside.txt")
    try {
      // Any failure of expand is ignored; the only thing checked is that no file appears in the
      // temporary directory.
      scala.util.Try(archive.ArchiveExtractor.expand(zip, archive.ZipType))
      assert(!outside.exists)
    } finally { outside.delete(); zip.delete() }
  }

  test("a tgz archive unpacks its entries") {
    val tgz = java.io.File.createTempFile("repo-entries", ".tgz")
    val out = new org.apache.commons.compress.archivers.tar.TarArchiveOutputStream(new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(tgz)))
    // The size is set to 1 to match the one byte written, because a tar entry's size must be known
    // before its content is written.
    val entry = new org.apache.commons.compress.archivers.tar.TarArchiveEntry("a.txt"); entry.setSize(1)
    out.putArchiveEntry(entry); out.write("x".getBytes("UTF-8")); out.closeArchiveEntry(); out.close()
    // expand gives an Either; on success, list yields the unpacked entry names.
    try assertEquals(archive.ArchiveExtractor.expand(tgz, archive.TgzType).map(_.list.toList), Right(List("a.txt")))
    finally tgz.delete()
  }

  test("an overwriting upload whose file cannot be read keeps the file it was to replace") {
    assertEquals(alert(post(admin, "action/add-folder", """{"path":"/","name":"kept"}""")), "info")
    assertEquals(alert(upload(admin, "/kept", "a.txt", "first")), "info")
    val user = Elixir.get[ambience.module.UserDB].getUserByName("repo-admin").runSyncUnsafe(10.seconds).get
    // A path in the temporary directory that the test never creates, so reading the upload fails.
    val gone = com.alvator.arch.FileDataBytes(new java.io.File(System.getProperty("java.io.tmpdir"), "repo-upload-gone.txt"))
    val item = com.alvator.gravity.Gravity.FileUploadItem("file", "a.txt", 6L, gone, None)
    // The upload is called directly with overwrite set, and its failure is caught by Try.
    scala.util.Try(actions.Upload(user, actions.Upload.Request(item, com.alvator.arch.Path("/kept"), overwrite = true)).runSyncUnsafe(10.seconds))
    // The file keeps its earlier content, first, after the failed overwrite.
    assertEquals(post(admin, "download", """{"path":"/kept/a.txt"}""").body, "first")
  }
}
