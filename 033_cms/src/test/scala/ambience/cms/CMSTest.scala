package ambience.cms

import java.net.{Socket, URI, URLEncoder}
import java.net.http.{HttpRequest, HttpResponse}
import java.nio.file.{Files, Path, Paths}

import scala.concurrent.duration._
import scala.util.Try

import ambience.{Main, TestPlatform}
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

/** The CMS modules in the running program, used over HTTP by a signed-in editor. */
class CMSTest extends munit.FunSuite {
  val Password = "correct-horse-9"
  val Privileges = List("mod-cms-management", "mod-cms-designer", "mod-cms-group", "mod-cms-group-edit", "mod-cms-site",
    "mod-cms-site-edit", "mod-cms-site-publish", "mod-cms-snapshot", "mod-cms-snapshot-edit", "mod-cms-snapshot-approve")

  lazy val started: Unit = {
    TestPlatform.mongoServer
    TestPlatform.greenMail
    TestPlatform.properties.foreach { case (k, v) => System.setProperty(k, v) }
    // snapshots are kept in the binary store location "cms" (ambience.modules.cms-management.snapshot-store)
    System.setProperty("ambience.binary-store.locations.cms.class", "ambience.etl.MemoryLocation")
    // the web root holds this part's web files (the style sheets a snapshot takes along)
    System.setProperty("ambience.web.root", webRoot.toString)
    // the CMS modules come from ambience.modules too; named here, the test does not rest on the configuration
    val handler = Main.start(List(classOf[management.CMSManagementModule], classOf[designer.CMSDesignerModule], classOf[designer.CMSRuntimeModule]))
    val t = new Thread(() => NettyServer.run(handler), "netty")
    t.setDaemon(true)
    t.start()
    val deadline = System.currentTimeMillis + 30000
    while (!Try(new Socket("127.0.0.1", TestPlatform.httpPort).close()).isSuccess && System.currentTimeMillis < deadline)
      Thread.sleep(100)
  }

  lazy val webRoot: Path = {
    val web = Iterator.iterate(Paths.get("").toAbsolutePath)(_.getParent).takeWhile(_ != null)
      .map(_.resolve("033_cms/src/main/web")).find(Files.isDirectory(_)).get
    val root = Files.createTempDirectory("cms-web")
    Files.walk(web).forEach(p => if (Files.isRegularFile(p)) {
      val target = root.resolve(web.relativize(p).toString)
      Files.createDirectories(target.getParent)
      Files.copy(p, target)
    })
    root
  }

  lazy val cookie: String = {
    started
    val name = "cms-editor"
    val codexDB = Elixir.get[CodexDB]
    (for {
      identities <- codexDB.getCodexCollection(Elixir.get[Config].getString("elixir.identity.user-collection"))
      _          <- identities.insertOneT(IdentityDB.insertableUserDoc(
                      UserPassword(new BsonObjectId, name, true, UserManagement.encrypt(name, Password))))
      users      <- codexDB.getAdminCodexCollection("Users")
      _          <- users.insertOneT(Document("name" -> BsonString(name), "enabled" -> BsonBoolean(true), "roles" -> BsonArray(),
                      "privileges" -> BsonArray.fromIterable(Privileges.map(BsonString(_)))))
    } yield ()).runSyncUnsafe(30.seconds)
    val form = Map("username" -> name, "password" -> Password, "totp" -> "", "target" -> "/cms-management/index.html")
      .map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    val signedIn = send(request("/sso/login", signedIn = false)
      .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)))
    assert(signedIn.statusCode == 303, s"sign-in: ${signedIn.statusCode} ${signedIn.body}")
    signedIn.headers.firstValue("Set-Cookie").get.takeWhile(_ != ';')
  }

  def request(path: String, signedIn: Boolean = true): HttpRequest.Builder = {
    started
    val b = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path")).timeout(java.time.Duration.ofSeconds(60))
    if (signedIn) b.header("Cookie", cookie) else b
  }

  def send(b: HttpRequest.Builder): HttpResponse[String] = TestPlatform.client.send(b.build(), HttpResponse.BodyHandlers.ofString())
  def get(path: String): HttpResponse[String] = send(request(path).GET())
  def post(path: String, body: Json): HttpResponse[String] =
    send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.noSpaces)))
  def json(r: HttpResponse[String]): Json = parse(r.body).fold(_ => fail(s"Not JSON (${r.statusCode}): ${r.body}"), identity)
  def str(j: Json, field: String): String = j.hcursor.get[String](field).fold(_ => fail(s"no $field in ${j.noSpaces}"), identity)

  def addGroup(name: String): String =
    str(json(post("/cms-management/groups/add", Json.obj("name" -> Json.fromString(name), "copyFrom" -> Json.fromString("")))), "_id")

  def addPage(groupId: String, name: String, template: String = ""): String =
    str(json(post("/cms-management/pages/add", Json.obj(
      "group" -> Json.fromString(groupId), "name" -> Json.fromString(name), "urlPageName" -> Json.fromString(name),
      "copyFrom" -> Json.fromString(""), "template" -> Json.fromString(template), "privilege" -> Json.fromString(""),
      "csp" -> Json.fromString("full"), "urlMapping" -> Json.fromString("")))), "_id")

  def pagesOf(groupId: String): List[Json] =
    json(get(s"/cms-management/pages/group/$groupId")).asArray.map(_.toList).getOrElse(Nil)

  test("the management and designer pages open") {
    val management = get("/cms-management/index.html")
    assert(management.statusCode == 200 && management.body.contains("<title>CMS Management</title>"), management.body)
    val designer = get("/cms-designer/page/some-id/index.html")
    assert(designer.statusCode == 200 && designer.body.contains("<title>CMS Designer</title>"), designer.body)
  }

  test("add a group and a page to it; the group lists its page") {
    val groupId = addGroup("Products")
    addPage(groupId, "catalogue")
    assertEquals(pagesOf(groupId).map(str(_, "name")), List("catalogue"))
  }

  test("the designer saves a page's content and loads it back") {
    val pageId = addPage(addGroup("News"), "today")
    val page = json(get(s"/cms-designer/page/$pageId"))
    val items = page.hcursor.get[Vector[Json]]("items").getOrElse(Vector.empty)
    val text = Json.obj("index" -> Json.fromInt(items.size), "parent" -> Json.fromInt(0), "itemType" -> Json.fromString("text"),
      "text" -> Json.fromString("morning edition"))
    assertEquals(post(s"/cms-designer/page/$pageId", page.mapObject(_.add("items", Json.fromValues(items :+ text)))).statusCode, 200)
    assertEquals(json(get(s"/cms-designer/page/$pageId")).hcursor.get[Vector[Json]]("items").map(_.last), Right(text))
  }

  test("the runtime renders a page with its items inside its template") {
    val templateId = str(json(post("/cms-management/templates/add", Json.obj("name" -> Json.fromString("frame"),
      "copyFrom" -> Json.fromString("")))), "_id")
    addItem(templateId, Json.obj("itemType" -> Json.fromString("text"), "text" -> Json.fromString("Company header")), "template")
    addItem(templateId, Json.obj("itemType" -> Json.fromString("template-content")), "template")
    addItem(addPage(addGroup("Docs"), "intro", "frame"), Json.obj("itemType" -> Json.fromString("text"),
      "text" -> Json.fromString("Welcome to the docs")))
    val html = get("/cms-runtime/Docs/intro-v1.html")
    assertEquals(html.statusCode, 200, html.body)
    assert(html.body.contains("Company header") && html.body.contains("Welcome to the docs"), html.body)
  }

  test("take a snapshot of a group, preview it, publish it to a site and read the site's page") {
    val groupId = addGroup("Handbook")
    addItem(addPage(groupId, "rules"), Json.obj("itemType" -> Json.fromString("text"), "text" -> Json.fromString("Be kind")))
    val snapshot = json(post("/cms-management/snapshots/add", Json.obj("name" -> Json.fromString("first"),
      "group" -> Json.fromString(groupId), "copyFrom" -> Json.fromString(""))))
    val preview = get(s"/cms-management/snapshot-preview/${str(snapshot, "_id")}")
    assertEquals(preview.statusCode, 307, preview.body)
    val location = preview.headers.firstValue("Location").get
    val previewed = get("/cms-management/" + location.substring(location.indexOf("snapshot-preview/")) + "rules.html")
    assert(previewed.body.contains("Be kind"), previewed.body)
    val site = json(post("/cms-management/sites/add", Json.obj("name" -> Json.fromString("handbook"),
      "urlPrefix" -> Json.fromString("handbook"), "copyFrom" -> Json.fromString(""))))
    val published = get(s"/cms-management/snapshot-publish/${str(site, "_id")}/${str(snapshot, "_id")}")
    assertEquals(published.statusCode, 307, published.body)
    val page = get("/cms/handbook/rules.html")
    assertEquals(page.statusCode, 200, page.body)
    assert(page.body.contains("Be kind"), page.body)
  }

  test("upload a resource and download its content") {
    val resource = uploadResource("notes.txt", "remember the milk".getBytes("UTF-8"))
    val content = get(s"/cms-management/resources/bs-content/cms/${str(resource, "contentId")}")
    assertEquals((content.statusCode, content.body), (200, "remember the milk"))
  }

  test("export a group and import it back: taken names get a suffix and the pages join the new group") {
    val groupId = addGroup("Shop")
    uploadResource("logo.png", Array[Byte](1, 2, 3))
    val image = Json.obj("store" -> Json.fromString("cms"), "category" -> Json.fromString("img"), "name" -> Json.fromString("logo.png"))
    addItem(addPage(groupId, "basket"), Json.obj("itemType" -> Json.fromString("image"), "jsonOptions" -> image))
    val exported = TestPlatform.client.send(request(s"/cms-management/groups/data-export/$groupId").GET().build(),
      HttpResponse.BodyHandlers.ofByteArray())
    assertEquals(exported.statusCode, 200)
    val imported = json(send(multipart(request("/cms-management/groups/data-import"), "export.zip", exported.body)))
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
    zos.putNextEntry(new java.util.zip.ZipEntry("pages/x.json")); zos.write("{}".getBytes("UTF-8")); zos.close()
    val res = send(multipart(request("/cms-management/groups/data-import"), "other.zip", bos.toByteArray))
    assertEquals((res.statusCode, res.body), (400, "Not a CMS export: no group.json"))
  }

  /** A form with the fields and one file, as multipart/form-data. */
  def multipart(b: HttpRequest.Builder, filename: String, bytes: Array[Byte], fields: (String, String)*): HttpRequest.Builder = {
    val boundary = "----cms-boundary"
    val texts = fields.map { case (k, v) => s"--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n" }.mkString
    val head = texts + s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\n" +
      "Content-Type: application/octet-stream\r\n\r\n"
    b.header("Content-Type", s"multipart/form-data; boundary=$boundary")
      .POST(HttpRequest.BodyPublishers.ofByteArray(head.getBytes("UTF-8") ++ bytes ++ s"\r\n--$boundary--\r\n".getBytes("UTF-8")))
  }

  def uploadResource(name: String, bytes: Array[Byte]): Json =
    json(send(multipart(request("/cms-management/resources/file"), name, bytes,
      "name" -> name, "description" -> "", "category" -> "img", "store" -> "cms")))

  /** Adds the item under the root of a page (or template) through the designer. */
  def addItem(id: String, item: Json, kind: String = "page"): Unit = {
    val page = json(get(s"/cms-designer/$kind/$id"))
    val items = page.hcursor.get[Vector[Json]]("items").getOrElse(Vector.empty)
    val indexed = item.mapObject(_.add("index", Json.fromInt(items.size)).add("parent", Json.fromInt(0)))
    assertEquals(post(s"/cms-designer/$kind/$id", page.mapObject(_.add("items", Json.fromValues(items :+ indexed)))).statusCode, 200)
  }
}
