/*
 * Drives the i18n management and editor modules over HTTP as a user who holds mod-i18n, and checks
 * each change through later GET calls or directly in MongoDB. The category helper creates a
 * category with /i18n/add, reads its generated _id back from the I18N collection by name, and then
 * adds the master properties. addLanguage and translate need that id, so a test calls category
 * first. Every test shares the same database, so each test uses its own category name. The name
 * lookup takes the first match, so a repeated name could return another test's category.
 */
package ambience.i18n

import java.net.http.{HttpRequest, HttpResponse}

import scala.concurrent.duration._

import ambience.SignedInPlatform
import ambience.api.I18NAPI
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.syntax._
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

/** The i18n modules in the running program: categories made, edited in the editor and served to the other modules. */
class I18nTest extends munit.FunSuite {
  /**
   * The platform's helpers (post, get, json, send, request, postForm, cookie) are imported and
   * used unqualified throughout.
   */
  val platform = new SignedInPlatform(Nil, List("mod-i18n"))
  import platform._

  /**
   * Lazy, so Elixir is asked for MongoDB only when a test first uses the collection, not while the
   * class is constructed.
   */
  lazy val masters = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("I18N"))

  /**
   * The body becomes the failure message, which shows the server's reason. The response is
   * returned so a call can be wrapped, as in ok(post(...)).
   */
  def ok(r: HttpResponse[String]): HttpResponse[String] = { assertEquals(r.statusCode, 200, r.body); r }
  def obj(fields: (String, Json)*): Json = Json.obj(fields: _*)
  def s(v: String): Json = Json.fromString(v)

  /** A category added through the management module; its id. */
  def category(name: String, master: (String, String)*): String = {
    ok(post("/i18n/add", obj("name" -> s(name))))
    // The id is read from the stored document rather than from the add response. A missing or
    // non-string _id makes .get throw, which fails the test.
    val id = masters.findO(Filters.eq("name", name)).firstL.runSyncUnsafe(10.seconds).get[BsonString]("_id").get.getValue
    // Each (key, master text) pair becomes its own add-property call, sent in argument order.
    master.foreach { case (k, v) => ok(post("/i18n-editor/add-property", obj("id" -> s(id), "name" -> s(k), "master" -> s(v)))) }
    id
  }

  def addLanguage(id: String, code: String): Unit =
    ok(post("/i18n-editor/add-language", obj("id" -> s(id), "languageCode" -> s(code), "copyFrom" -> s(""))))

  /**
   * Sends an empty master list and the pairs as {key, value} objects. For example, ("a", "Fa")
   * becomes {"key":"a","value":"Fa"}.
   */
  def translate(id: String, code: String, kvs: (String, String)*): Unit =
    ok(post("/i18n-editor/edits", obj("id" -> s(id), "code" -> s(code), "master" -> Json.arr(),
      "translation" -> kvs.map { case (k, v) => obj("key" -> s(k), "value" -> s(v)) }.asJson)))

  /**
   * Reads one field as a string-to-string map. .toOption.get throws if the field is absent or
   * holds non-string values.
   */
  def values(j: Json, field: String): Map[String, String] = j.hcursor.get[Map[String, String]](field).toOption.get

  test("a category is added and listed by name") {
    category("menus")
    assert(json(get("/i18n/names")).as[List[String]].toOption.get.contains("menus"))
  }

  // Worked case: the master {hello, bye} with fr {Bonjour, Au revoir} becomes {greeting: Hello}
  // and fr {greeting: Bonjour}. The rename reaches the translation, and the deleted key leaves
  // both. Adding fr a second time is expected to return 400.
  test("a property renamed or deleted in the editor changes the master and its translations") {
    val id = category("props", "hello" -> "Hello", "bye" -> "Bye")
    addLanguage(id, "fr")
    translate(id, "fr", "hello" -> "Bonjour", "bye" -> "Au revoir")
    ok(post("/i18n-editor/rename-property", obj("id" -> s(id), "propertyName" -> s("hello"), "newName" -> s("greeting"))))
    ok(post("/i18n-editor/delete-properties", obj("id" -> s(id), "propertyNames" -> Json.arr(s("bye")))))
    assertEquals(values(json(get(s"/i18n-editor/master/$id")), "master"), Map("greeting" -> "Hello"))
    assertEquals(values(json(get(s"/i18n-editor/translation/$id/fr")), "translation"), Map("greeting" -> "Bonjour"))
    assertEquals(post("/i18n-editor/add-language", obj("id" -> s(id), "languageCode" -> s("fr"), "copyFrom" -> s(""))).statusCode, 400)
  }

  test("translation edits to another user's category are refused and leave its translation as it was") {
    cookie
    // The category belongs to "someone-else", not the signed-in user, and starts with an empty
    // master.
    masters.insertOneT(Document("_id" -> "others-id", "name" -> "others", "owner" -> "someone-else", "master" -> BsonArray())).runSyncUnsafe(10.seconds)
    // The fr translation is stored separately, tied to the category by masterId, and starts empty.
    new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("I18NTranslations")).insertOneT(Document("_id" -> "others-fr",
      "masterId" -> "others-id", "languageCode" -> "fr", "languageName" -> "French", "translation" -> BsonArray())).runSyncUnsafe(10.seconds)
    assertEquals(post("/i18n-editor/edits", obj("id" -> s("others-id"), "code" -> s("fr"), "master" -> Json.arr(),
      "translation" -> Json.arr(obj("key" -> s("a"), "value" -> s("Fa"))))).statusCode, 400)
    // The data is checked as well as the 400, so a refusal that still wrote the entry would fail
    // here.
    assertEquals(values(json(get("/i18n-editor/translation/others-id/fr")), "translation"), Map.empty[String, String])
  }

  // Worked case: the master is a, b, c; fr-CA gives a; fr gives a, b and extra. The result is
  // a=CAa from fr-CA, b=Fb from fr and c=C from the master. extra is dropped because it is not a
  // master key.
  test("translations are served for the most specific language, master keys only, to the web and to I18NAPI") {
    val id = category("page", "a" -> "A", "b" -> "B", "c" -> "C")
    addLanguage(id, "fr")
    addLanguage(id, "fr-CA")
    translate(id, "fr", "a" -> "Fa", "b" -> "Fb", "extra" -> "X")
    translate(id, "fr-CA", "a" -> "CAa")
    val expected = Map("a" -> "CAa", "b" -> "Fb", "c" -> "C")
    // fr-CA is listed first, and fr follows with q=0.9.
    val web = send(request("/i18n/translations/page").header("Accept-Language", "fr-CA, fr;q=0.9").GET())
    assertEquals(json(web).as[Map[String, String]].toOption.get, expected)
    val api = Elixir.get[I18NAPI]
    assertEquals(api.loadTranslations(I18NAPI.Language("fr-CA"), I18NAPI.Category("page")).runSyncUnsafe(10.seconds).values, expected)
    // An unknown category yields an empty map rather than a failed task.
    assertEquals(api.loadTranslations(I18NAPI.Language("fr"), I18NAPI.Category("no-such")).runSyncUnsafe(10.seconds).values, Map.empty[String, String])
  }

  test("an uploaded .properties translation is imported into the category") {
    val id = category("imports", "a" -> "A")
    val boundary = "----i18n-test"
    // Builds one form-data part. Parts are separated by --boundary lines with CRLF line ends, and
    // the closing marker ends with "--".
    def field(k: String, v: String) = s"--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n"
    val body = field("masterId", id) + field("format", ".properties") + field("isMaster", "false") +
      s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"imports_de.properties\"\r\n" +
      "Content-Type: application/octet-stream\r\n\r\na=Imported\r\n" + s"--$boundary--\r\n"
    // Upload is the first of two steps. Its tempId is needed by proceed-import, which picks the
    // language (de) and overwrites.
    val uploaded = json(ok(send(request("/i18n-editor/import-translations")
      .header("Content-Type", s"multipart/form-data; boundary=$boundary").POST(HttpRequest.BodyPublishers.ofString(body)))))
    val tempId = uploaded.hcursor.get[String]("tempId").toOption.get
    ok(post("/i18n-editor/proceed-import", obj("masterId" -> s(id), "tempId" -> s(tempId), "languageToImport" -> Json.arr(s("de")),
      "setting" -> obj("importOption" -> s("overwrite")), "isMaster" -> Json.False)))
    assertEquals(values(json(get(s"/i18n-editor/translation/$id/de")), "translation"), Map("a" -> "Imported"))
  }

  // The uploaded file embeds a translations array. Afterwards fr is readable through the editor,
  // yet the master document has no translations field.
  test("a category uploaded in the management module keeps its translations, stored apart from the master") {
    val upload = obj("_id" -> s("uploaded-id"), "name" -> s("uploaded"), "owner" -> s("someone"), "access" -> obj(), "lastModified" -> Json.Null,
      "master" -> Json.arr(obj("key" -> s("a"), "value" -> s("A"))),
      "translations" -> Json.arr(obj("languageCode" -> s("fr"), "languageName" -> s("French"),
        "translation" -> Json.arr(obj("key" -> s("a"), "value" -> s("Fa"))))))
    ok(postForm("/i18n/upload", List("name" -> "uploaded", "overwrite" -> "false"), "uploaded.i18n.json" -> upload.noSpaces.getBytes("UTF-8")))
    assertEquals(values(json(get("/i18n-editor/translation/uploaded-id/fr")), "translation"), Map("a" -> "Fa"))
    assert(!masters.findO(Filters.eq("_id", "uploaded-id")).firstL.runSyncUnsafe(10.seconds).contains("translations"))
  }

  // Exporting only the master (isMaster true, no language codes) is expected to give a body with
  // "k = V", in a file named exports_master.properties.
  test("the master is exported as a properties file and categories are downloaded in bulk") {
    val id = category("exports", "k" -> "V")
    val exported = ok(post("/i18n-editor/export-translations", obj("id" -> s(id), "name" -> s("exports"), "format" -> s("properties"), "languageCodes" -> Json.arr(),
      "isMaster" -> Json.True)))
    assert(exported.body.contains("k = V"), exported.body)
    assert(exported.headers.firstValue("Content-Disposition").get.contains("exports_master.properties"))
    val other = category("exports2")
    // The ids travel as a JSON array inside a plain form field, and the reply is a file named
    // after "filename" with .zip.
    val zip = ok(postForm("/i18n/bulk/download", "filename" -> "all", "extension" -> ".i18n.json", "ids" -> Json.arr(s(id), s(other)).noSpaces))
    assert(zip.headers.firstValue("Content-Disposition").get.contains("all.zip"))
  }
}
