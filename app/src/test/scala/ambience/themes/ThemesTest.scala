/*
 * Drives the theme endpoints over HTTP as a user holding mod-themes and mod-theme, through the
 * request helpers the imported platform supplies. addTheme creates a theme and returns its id, and
 * fileList reads a theme's files. The tests build on these to save and activate a stylesheet,
 * round-trip a theme through a zip, check that names are unique, and check that zipping into a
 * missing directory throws. Each test uses its own theme names, since a repeated name is refused.
 */
package ambience.themes

import java.io.ByteArrayInputStream
import java.net.http.HttpRequest
import java.util.zip.ZipInputStream

import scala.concurrent.duration._

import ambience.SignedInPlatform
import com.alvator.arch.Elixir
import io.circe.Json
import monix.execution.Scheduler.Implicits.global

/** The themes and theme modules in the running program, used over HTTP by a signed-in user. */
class ThemesTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-themes", "mod-theme"))
  import platform._

  def addTheme(name: String): String = {
    // An empty copyFrom makes a theme from nothing. The test fails unless the reply is 200 and
    // carries an _id.
    val added = post("/themes/add", s"""{"name":"$name","copyFrom":""}""")
    assertEquals(added.statusCode, 200, added.body)
    json(added).hcursor.get[String]("_id").fold(_ => fail(added.body), identity)
  }

  /**
   * A reply that is not a JSON array fails the test with "no list".
   */
  def fileList(themeId: String): List[Json] = json(get(s"/theme/data/$themeId")).asArray.map(_.toList).getOrElse(fail("no list"))

  test("add a theme, give it a stylesheet in the designer and activate it: its stylesheet is served minified") {
    val themeId = addTheme("Blue")
    assert(get("/themes/data").body.contains("Blue"))
    val saved = postForm(s"/theme/content/$themeId", Map("path" -> "css/blue.css", "content" -> "body {  color : blue ; }"))
    assertEquals(saved.statusCode, 200, saved.body)
    val file = fileList(themeId).find(_.hcursor.get[String]("path").contains("css/blue.css")).getOrElse(fail(fileList(themeId).toString))
    val fileId = file.hcursor.get[String]("_id").fold(_ => fail(file.noSpaces), identity)
    // The designer hands the stylesheet back exactly as saved, spaces included. Only the served
    // copy read below is minified.
    assertEquals(get(s"/theme/content/$fileId").body, "body {  color : blue ; }")

    val activated = send(request(s"/themes/activate/$themeId?active=true").POST(HttpRequest.BodyPublishers.noBody()))
    assertEquals(activated.statusCode, 200, activated.body)
    // Reads the stylesheet through ThemeAPI directly rather than over HTTP, for English and an
    // empty set. The theme must be activated first.
    val served = Elixir.get[ambience.api.ThemeAPI].contentT("css/blue.css", com.alvator.webserver.I18N.Language("en"), Set.empty)
      .runSyncUnsafe(10.seconds)
    served match {
      // The bytes are trimmed before they are compared, so trailing whitespace does not count. Any
      // other result fails with its printed form.
      case ambience.api.ThemeAPI.Bytes(data: com.alvator.arch.SyncDataBytes, Some(_)) => assertEquals(new String(data.bytes, "UTF-8").trim, "body{color:blue}")
      case other                                      => fail(other.toString)
    }
    assertEquals(Elixir.get[ambience.api.ThemeAPI].activeTheme().runSyncUnsafe(10.seconds).map(_.value), Some(themeId))
  }

  test("download a theme as a zip and upload the zip as another theme with the same files") {
    val themeId = addTheme("Green")
    // The file goes in with the name logo.txt under the path img/. Both the zip entry and the
    // copy's file path are therefore expected to end in img/logo.txt.
    assertEquals(postForm(s"/theme/file/$themeId", Map("name" -> "logo.txt", "path" -> "img/"), "logo.txt" -> "green".getBytes).statusCode, 200)
    val zip = getBytes(s"/themes/download/$themeId")
    assertEquals(zip.statusCode, 200)
    val in = new ZipInputStream(new ByteArrayInputStream(zip.body))
    // getNextEntry returns null after the last entry, which ends the iteration.
    val entries = Iterator.continually(in.getNextEntry).takeWhile(_ != null).map(_.getName).toList
    assert(entries.exists(_.endsWith("img/logo.txt")), entries)

    val uploaded = postForm("/themes/upload", Map("name" -> "Green copy"), "Green.theme.zip" -> zip.body)
    assertEquals(uploaded.statusCode, 200, uploaded.body)
    // The copy is found by the name given in the upload form, not by the name inside the zip.
    val copy = json(get("/themes/data")).asArray.get.find(_.hcursor.get[String]("name").contains("Green copy")).getOrElse(fail("no copy"))
    val copyId = copy.hcursor.get[String]("_id").toOption.get
    assert(fileList(copyId).exists(_.hcursor.get[String]("path").contains("img/logo.txt")), fileList(copyId))
  }

  test("a theme name is taken once: adding it again is refused, and two deleted themes free their names") {
    val first = addTheme("Red")
    // A second add with a taken name gives 400 rather than a new theme.
    assertEquals(post("/themes/add", """{"name":"Red","copyFrom":""}""").statusCode, 400)
    val second = addTheme("Grey")
    for (id <- List(first, second))
      assertEquals(send(request(s"/themes/data-delete/$id").POST(HttpRequest.BodyPublishers.noBody())).statusCode, 200)
    // addTheme asserts 200, so this re-add fails the test if a deleted theme still holds the name.
    addTheme("Red")
  }

  test("a theme zip that cannot be written fails the zipping instead of passing as made") {
    val dir = java.nio.file.Files.createTempDirectory("theme-zip")
    java.nio.file.Files.write(dir.resolve("a.css"), "a{}".getBytes("UTF-8"))
    // The parent directory missing does not exist, so writing the output zip into it must throw
    // IOException.
    intercept[java.io.IOException](management.ZipHelper.zipDirectory(dir, dir.resolve("missing/output.zip")))
  }
}
