package ambience

import java.net.URI
import java.nio.file.Files

/** Module index pages in the running program: the shared page, and a page below a module's root. */
class IndexPageTest extends munit.FunSuite {
  // a web root with the shared page and a client script of the workflow designer
  val webRoot = Files.createTempDirectory("web")
  Files.copy(TestPlatform.sourceMain.resolve("web/_index.html"), webRoot.resolve("_index.html"))
  Files.createDirectories(webRoot.resolve("js"))
  Files.writeString(webRoot.resolve("js/elx-workflow-client-fastopt.js"), "var designer = 1;")

  val platform = new SignedInPlatform(Nil, List("mod-scheduler", "mod-workflow"), Map("ambience.web.root" -> webRoot.toString))
  import platform._

  test("a module without its own page opens the shared one; a page below the root loads the client script from the root") {
    val page = get("/scheduler/index.html")
    assertEquals(page.statusCode, 200, page.body)
    assert(page.body.contains("""<div id="elx-scheduler">"""), page.body)

    val path = "/workflow/wf-1/index.html"
    val designer = get(path)
    val script = """<script src="([^"]*client[^"]*)">""".r.findFirstMatchIn(designer.body).map(_.group(1)).getOrElse(fail(designer.body))
    assertEquals(get(URI.create(path).resolve(script).toString).body, "var designer = 1;")
  }
}
