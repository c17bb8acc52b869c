/*
 * Tests the CMS modules over HTTP through a `SignedInPlatform` built with the three CMS module
 * classes, the privileges listed below and a configuration that keeps the "cms" binary store in
 * memory. The web root is a temporary copy of the source web files, so the sheets a snapshot
 * serves can be compared with files on disk. The helpers create groups, pages and items through
 * the management and designer endpoints and read the new ids from the JSON replies. Each test
 * makes its own groups under distinct names, so the tests do not depend on each other.
 */
package ambience.cms

import java.net.URI
import java.nio.file.{Files, Path}

import ambience.{SignedInPlatform, TestPlatform}
import io.circe.Json

/** The CMS modules in the running program, used over HTTP by a signed-in editor. */
class CMSTest extends munit.FunSuite {
  /**
   * Granted to the editor; the theme privileges are used only by the snapshot test that activates
   * a theme.
   */
  val Privileges = List("mod-cms-management", "mod-cms-designer", "mod-cms-group", "mod-cms-group-edit", "mod-cms-site",
    "mod-cms-site-edit", "mod-cms-site-publish", "mod-cms-snapshot", "mod-cms-snapshot-edit", "mod-cms-snapshot-approve", "mod-themes", "mod-theme")

  /**
   * Copies every regular file under the source `web` directory into a new temporary directory,
   * keeping relative paths; building `platform` reads `webRoot.toString`, which forces this copy
   * first.
   */
  lazy val webRoot: Path = {
    val web = TestPlatform.sourceMain.resolve("web")
    val root = Files.createTempDirectory("cms-web")
    // Only regular files are copied, and their parent directories are created along the way, so
    // empty directories are not reproduced.
    Files.walk(web).forEach(p => if (Files.isRegularFile(p)) {
      // The relative path is resolved under the new root, so a file at web/css/a.css lands at
      // <root>/css/a.css.
      val target = root.resolve(web.relativize(p).toString)
      Files.createDirectories(target.getParent)
      Files.copy(p, target)
    })
    root
  }

  // the CMS modules come from ambience.modules too; named here, the test does not rest on the configuration
  val platform = new SignedInPlatform(
    List(classOf[management.CMSManagementModule], classOf[designer.CMSDesignerModule], classOf[designer.CMSRuntimeModule]), Privileges, Map(
      // snapshots are kept in the binary store location "cms" (ambience.modules.cms-management.snapshot-store)
      "ambience.binary-store.locations.cms.class" -> "ambience.etl.MemoryLocation",
      // the web root holds the web files (the style sheets a snapshot takes along)
      "ambience.web.root" -> webRoot.toString),
    userName = "cms-editor")
  import platform._

  /**
   * Reads a string field; if it is absent, the test fails and shows the whole JSON.
   */
  def str(j: Json, field: String): String = j.hcursor.get[String](field).fold(_ => fail(s"no $field in ${j.noSpaces}"), identity)

  /**
   * A blank `copyFrom` makes a new group rather than a copy; the reply's `_id` is returned.
   */
  def addGroup(name: String): String =
    str(json(post("/cms-management/groups/add", Json.obj("name" -> Json.fromString(name), "copyFrom" -> Json.fromString("")))), "_id")

  /**
   * `urlPageName` equals the name, so a page named "rules" is served as rules.html; `template`
   * names a template, and empty means none.
   */
  def addPage(groupId: String, name: String, template: String = ""): String =
    str(json(post("/cms-management/pages/add", Json.obj(
      "group" -> Json.fromString(groupId), "name" -> Json.fromString(name), "urlPageName" -> Json.fromString(name),
      "copyFrom" -> Json.fromString(""), "template" -> Json.fromString(template), "privilege" -> Json.fromString(""),
      "csp" -> Json.fromString("full"), "urlMapping" -> Json.fromString("")))), "_id")

  /**
   * A reply that is not an array gives an empty list.
   */
  def pagesOf(groupId: String): List[Json] =
    json(get(s"/cms-management/pages/group/$groupId")).asArray.map(_.toList).getOrElse(Nil)

  test("the management and designer pages open") {
    val management = get("/cms-management/index.html")
    assert(management.statusCode == 200 && management.body.contains("<title>CMS Management</title>"), management.body)
    // The designer page opens for any page id, even one that does not exist.
    val designer = get("/cms-designer/page/some-id/index.html")
    assert(designer.statusCode == 200 && designer.body.contains("<title>CMS Designer</title>"), designer.body)
  }

  test("add a group and a page to it; the group lists its page") {
    val groupId = addGroup("Products")
    addPage(groupId, "catalogue")
    // The group lists exactly the one page just added.
    assertEquals(pagesOf(groupId).map(str(_, "name")), List("catalogue"))
  }

  test("the designer saves a page's content and loads it back") {
    val pageId = addPage(addGroup("News"), "today")
    val page = json(get(s"/cms-designer/page/$pageId"))
    // A page without `items` is treated as having none.
    val items = page.hcursor.get[Vector[Json]]("items").getOrElse(Vector.empty)
    // The new item goes at index `items.size` under parent 0, which is the root.
    val text = Json.obj("index" -> Json.fromInt(items.size), "parent" -> Json.fromInt(0), "itemType" -> Json.fromString("text"),
      "text" -> Json.fromString("morning edition"))
    assertEquals(post(s"/cms-designer/page/$pageId", page.mapObject(_.add("items", Json.fromValues(items :+ text)))).statusCode, 200)
    // The saved text item comes back as the last item, unchanged.
    assertEquals(json(get(s"/cms-designer/page/$pageId")).hcursor.get[Vector[Json]]("items").map(_.last), Right(text))
  }

  test("the runtime renders a page with its items inside its template") {
    // Template "frame" holds a header text followed by a `template-content` item, where the page's
    // own items are placed.
    val templateId = str(json(post("/cms-management/templates/add", Json.obj("name" -> Json.fromString("frame"),
      "copyFrom" -> Json.fromString("")))), "_id")
    addItem(templateId, Json.obj("itemType" -> Json.fromString("text"), "text" -> Json.fromString("Company header")), "template")
    addItem(templateId, Json.obj("itemType" -> Json.fromString("template-content")), "template")
    // The page refers to its template by the name "frame".
    addItem(addPage(addGroup("Docs"), "intro", "frame"), Json.obj("itemType" -> Json.fromString("text"),
      "text" -> Json.fromString("Welcome to the docs")))
    // The runtime serves a page at <group>/<page>-v1.html.
    val html = get("/cms-runtime/Docs/intro-v1.html")
    assertEquals(html.statusCode, 200, html.body)
    assert(html.body.contains("Company header") && html.body.contains("Welcome to the docs"), html.body)
  }

  test("take a snapshot of a group, preview it, publish it to a site and read the site's page and style sheets, the active theme's among them") {
    // The theme's cms style sheet is set through a form post at `CSS.CMS.cms`, then the theme is
    // made active.
    val themeId = str(json(post("/themes/add", Json.obj("name" -> Json.fromString("Handbook look"), "copyFrom" -> Json.fromString("")))), "_id")
    assertEquals(postForm(s"/theme/content/$themeId", "path" -> CSS.CMS.cms, "content" -> "h1 { color: teal }").statusCode, 200)
    assertEquals(post(s"/themes/activate/$themeId?active=true", "").statusCode, 200)
    val groupId = addGroup("Handbook")
    addItem(addPage(groupId, "rules"), Json.obj("itemType" -> Json.fromString("text"), "text" -> Json.fromString("Be kind")))
    val snapshot = json(post("/cms-management/snapshots/add", Json.obj("name" -> Json.fromString("first"),
      "group" -> Json.fromString(groupId), "copyFrom" -> Json.fromString(""))))
    val preview = get(s"/cms-management/snapshot-preview/${str(snapshot, "_id")}")
    // Preview answers with a 307 redirect whose Location holds a snapshot-preview path.
    assertEquals(preview.statusCode, 307, preview.body)
    val location = preview.headers.firstValue("Location").get
    // The Location is cut from "snapshot-preview/" onward, put under /cms-management/, and the
    // page file name is appended.
    val previewed = get("/cms-management/" + location.substring(location.indexOf("snapshot-preview/")) + "rules.html")
    assert(previewed.body.contains("Be kind"), previewed.body)
    val site = json(post("/cms-management/sites/add", Json.obj("name" -> Json.fromString("handbook"),
      "urlPrefix" -> Json.fromString("handbook"), "copyFrom" -> Json.fromString(""))))
    // Publishing takes the site id and then the snapshot id, and also answers 307.
    val published = get(s"/cms-management/snapshot-publish/${str(site, "_id")}/${str(snapshot, "_id")}")
    assertEquals(published.statusCode, 307, published.body)
    // A published site serves its pages under /cms/<urlPrefix>/.
    val page = get("/cms/handbook/rules.html")
    assertEquals(page.statusCode, 200, page.body)
    assert(page.body.contains("Be kind"), page.body)
    // Each sheet in `CSS.allNoIframe` must match the copied web-root file, except the cms sheet,
    // which must hold the active theme's content.
    CSS.allNoIframe.foreach(sheet => assertEquals(get(s"/cms/handbook/$sheet").body,
      if (sheet == CSS.CMS.cms) "h1 { color: teal }" else Files.readString(webRoot.resolve(sheet)), sheet))
  }

  test("the style sheets a published page and its preview link, resolved against the page's base, answer 200") {
    val groupId = addGroup("Guide")
    addPage(groupId, "start")
    val snapshot = str(json(post("/cms-management/snapshots/add", Json.obj("name" -> Json.fromString("styled"),
      "group" -> Json.fromString(groupId), "copyFrom" -> Json.fromString("")))), "_id")
    val location = get(s"/cms-management/snapshot-preview/$snapshot").headers.firstValue("Location").get
    val site = json(post("/cms-management/sites/add", Json.obj("name" -> Json.fromString("guide"),
      "urlPrefix" -> Json.fromString("guide"), "copyFrom" -> Json.fromString(""))))
    assertEquals(get(s"/cms-management/snapshot-publish/${str(site, "_id")}/$snapshot").statusCode, 307)
    List("/cms-management/" + location.substring(location.indexOf("snapshot-preview/")) + "start.html", "/cms/guide/start.html")
      .foreach { page =>
        val html = get(page).body
        // Link targets are resolved against the page's `<base href>`, itself resolved against the
        // page path; a page without a base tag fails here.
        val base = URI.create(page).resolve("<base href=\"([^\"]*)\"".r.findFirstMatchIn(html).get.group(1))
        // Only the path part of each resolved link is kept, so it can be fetched through `get`.
        val sheets = "<link href=\"([^\"]*)\"".r.findAllMatchIn(html).map(m => base.resolve(m.group(1)).getPath).toList
        // The expected link count is one more than the `CSS.allNoIframe` list.
        assertEquals(sheets.size, CSS.allNoIframe.size + 1, html)
        sheets.foreach(sheet => assertEquals(get(sheet).statusCode, 200, s"$page links $sheet"))
      }
  }

  test("upload a resource and download its content") {
    val resource = uploadResource("notes.txt", "remember the milk".getBytes("UTF-8"))
    // The content is fetched from store "cms" by the `contentId` in the upload reply.
    val content = get(s"/cms-management/resources/bs-content/cms/${str(resource, "contentId")}")
    assertEquals((content.statusCode, content.body), (200, "remember the milk"))
  }

  test("export a group and import it back: taken names get a suffix and the pages join the new group") {
    val groupId = addGroup("Shop")
    // A resource named logo.png already exists, so the import has to copy the resource under a
    // free name.
    uploadResource("logo.png", Array[Byte](1, 2, 3))
    val image = Json.obj("store" -> Json.fromString("cms"), "category" -> Json.fromString("img"), "name" -> Json.fromString("logo.png"))
    addItem(addPage(groupId, "basket"), Json.obj("itemType" -> Json.fromString("image"), "jsonOptions" -> image))
    val exported = getBytes(s"/cms-management/groups/data-export/$groupId")
    assertEquals(exported.statusCode, 200)
    // The import form has no plain fields, only one file part holding the exported zip bytes.
    val imported = json(postForm("/cms-management/groups/data-import", Nil, "export.zip" -> exported.body))
    // "Shop" is taken, so the imported group is named "Shop (1)".
    assertEquals(str(imported, "name"), "Shop (1)")
    val pages = pagesOf(str(imported, "groupId"))
    assertEquals(pages.map(str(_, "name")), List("basket (1)"))
    // the resource is copied under a free name, and the imported page points at the copy
    val items = pages.head.hcursor.get[Vector[Json]]("items").getOrElse(Vector.empty)
    assertEquals(items.flatMap(_.hcursor.downField("jsonOptions").get[String]("name").toOption), Vector("logo (1).png"))
  }

  test("a zip that is not a group export is refused") {
    val bos = new java.io.ByteArrayOutputStream
    val zos = new java.util.zip.ZipOutputStream(bos)
    // The zip holds only pages/x.json, and the import refuses it for lacking group.json.
    zos.putNextEntry(new java.util.zip.ZipEntry("pages/x.json")); zos.write("{}".getBytes("UTF-8")); zos.close()
    val res = postForm("/cms-management/groups/data-import", Nil, "other.zip" -> bos.toByteArray)
    assertEquals((res.statusCode, res.body), (400, "Not a CMS export: no group.json"))
  }

  /**
   * A multipart upload with category "img" and store "cms"; the file part is named after the
   * resource.
   */
  def uploadResource(name: String, bytes: Array[Byte]): Json =
    json(postForm("/cms-management/resources/file", List("name" -> name, "description" -> "", "category" -> "img", "store" -> "cms"),
      name -> bytes))

  /** Adds the item under the root of a page (or template) through the designer. */
  def addItem(id: String, item: Json, kind: String = "page"): Unit = {
    // `kind` picks the designer path, "page" or "template".
    val page = json(get(s"/cms-designer/$kind/$id"))
    val items = page.hcursor.get[Vector[Json]]("items").getOrElse(Vector.empty)
    // As in the save test, the item is placed at the end of the list and under the root.
    val indexed = item.mapObject(_.add("index", Json.fromInt(items.size)).add("parent", Json.fromInt(0)))
    assertEquals(post(s"/cms-designer/$kind/$id", page.mapObject(_.add("items", Json.fromValues(items :+ indexed)))).statusCode, 200)
  }
}
