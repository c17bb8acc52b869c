/*
 * Checks the page builder and the client-script loader against files written to one temporary
 * directory. Pages come from a template chosen by the request language, with ${...} keys filled
 * from an I18N lookup or from other template files. The script is served under a name that follows
 * its content, with an ETag for conditional requests.
 */
package com.alvator.webserver

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import scala.concurrent.duration._

import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityRequest
import com.alvator.webserver.I18N.Language
import monix.execution.Scheduler.Implicits.global

class WebServerTest extends munit.FunSuite {

  /**
   * Shared by both tests; write creates any missing subdirectories and overwrites existing files.
   */
  val root: File = Files.createTempDirectory("webtree").toFile

  def write(name: String, text: String): File = {
    val file = new File(root, name)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, text.getBytes(UTF_8))
    file
  }

  test("pages are built from the request language's template, with values, includes and unknown keys kept") {
    write("m/_index.html", "<p>${title}</p>")
    write("m/_index_fr.html", "<p lang=\"${i18n-lang}\">${title} ${m/_footer.html} ${other}</p>")
    write("m/_footer.html", "pied")
    val reply = new WebReply(new DirectoryWebTree(root))
    // Of de at weight 0.5, fr-CA at 0.8 and the bare wildcard, fr-CA is the language returned.
    val language = I18N.parseAcceptLanguage(Some("de;q=0.5, fr-CA;q=0.8, *"))
    assertEquals(language, Language("fr-CA"))
    val lookup = I18N.lookup(language) orElse Map("title" -> "Titre")
    // fr-CA selects the _fr template. i18n-lang becomes the tag, title comes from the fallback
    // map, m/_footer.html is replaced by that file's text, and the unknown key other stays as
    // written.
    assertEquals(reply.buildHtml("m/_index.html", language, lookup), Some("<p lang=\"fr-CA\">Titre pied ${other}</p>"))
    assertEquals(reply.buildHtml("m/_index.html", I18N.parseAcceptLanguage(None), lookup), Some("<p>Titre</p>"))
    // A template that does not exist gives None.
    assertEquals(reply.buildHtml("m/_none.html", language, lookup), None)
  }

  test("the client script is served under a name that follows its content, 304 when unchanged") {
    val script = write("js/elx-m-client-fastopt.js", "var a = 1;")
    val loader = new DynamicCodeLoader(new CodeLoader.Options {
      def WebScript: String = "js/elx-m-client-fastopt.js"
      def WebRootDir: File = root
    })
    val name = loader.CodeName
    val request = GravityRequest.get(Path(name))
    assert(loader.route.matches(request))
    val response = loader.route.run(request).runSyncUnsafe(5.seconds)
    val eTag = response.headers.get("ETag").getOrElse("")
    assertEquals((response.status, response.body.asInstanceOf[com.alvator.arch.SyncDataBytes].bytes.toSeq),
      (Status.OK, "var a = 1;".getBytes(UTF_8).toSeq))
    val again = request.copy(headers = Headers(Header("If-None-Match", eTag)))
    // Sending the ETag back as If-None-Match gets 304 Not Modified.
    assertEquals(loader.route.run(again).runSyncUnsafe(5.seconds).status, Status.NotModified)

    write("js/elx-m-client-fastopt.js", "var a = 2;")
    // The file gets new content and a later modification time, after which the code name must
    // differ from the first one.
    script.setLastModified(script.lastModified + 2000)
    assertNotEquals(loader.CodeName, name)
  }
}
