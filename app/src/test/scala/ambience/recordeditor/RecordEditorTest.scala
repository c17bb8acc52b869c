/*
 * Drives the record-editor module over HTTP against the running program. A lazily created user and
 * session supply the cookie that every request carries. The editor helper defines a People dataset
 * in the temporary database and an editor on top of it, and the record helper builds the add, edit
 * and delete payloads. Tests read the People collection directly to see what each call stored, and
 * most empty it afterwards so the next test starts clean. One test calls the stored-editor
 * migration directly, without HTTP.
 */
package ambience.recordeditor

import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.util.Base64

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.etl.EtlTestSupport
import ambience.recordeditor.Model.{Field, RecordField}
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.coredata.Data
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax._
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

/** Record editors in the running program, defined and used over HTTP by a signed-in user. */
class RecordEditorTest extends munit.FunSuite {
  val UserId = "re-user"

  /**
   * Evaluated once. It waits for EtlTestSupport.ready, then inserts the user with five privileges
   * and a session that expires 3600000 ms (one hour) after now. The result is elx-session=
   * followed by the Base64 of a JSON object naming that session. Because the value is lazy, the
   * inserts run only once, however many tests read it.
   */
  lazy val cookie: String = {
    EtlTestSupport.ready
    val privileges = List("mod-record-editor", "mod-record-editor-edit", "mod-record-editors", "mod-record-editors-edit", "mod-datasets")
    (for {
      users    <- Elixir.get[CodexDB].getAdminCodexCollection("Users")
      _        <- users.insertOneT(Document("_id" -> BsonString(UserId), "name" -> BsonString(UserId), "email" -> BsonString("r@127.0.0.1"),
                    "enabled" -> BsonBoolean(true), "roles" -> BsonArray(), "privileges" -> BsonArray.fromIterable(privileges.map(BsonString(_)))))
      sessions <- Elixir.get[CodexDB].getAdminCodexCollection("Sessions")
      _        <- sessions.insertOneT(Document("_id" -> BsonString("re-session"), "userId" -> BsonString(UserId),
                    "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L)))
    } yield ()).runSyncUnsafe(10.seconds)
    "elx-session=" + Base64.getEncoder.encodeToString("""{"sessionId":"re-session"}""".getBytes("UTF-8"))
  }

  /**
   * Posts compact JSON with the session cookie. Reading cookie here forces the sign-in on the
   * first request.
   */
  def post(path: String, body: Json): HttpResponse[String] =
    TestPlatform.client.send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path"))
      .header("Cookie", cookie).header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body.noSpaces)).build(), HttpResponse.BodyHandlers.ofString())

  /**
   * People lives in the temporary database, which is the same database the dataset definition
   * names.
   */
  lazy val people: RichMongoCollection = new RichMongoCollection(Elixir.get[MongoDB].temp.getCollection("People"))
  /**
   * Names of every stored person in query order. A document without a string name contributes an
   * empty string.
   */
  def names: List[String] = people.findO().toListL.runSyncUnsafe(10.seconds).map(_.get[BsonString]("name").map(_.getValue).getOrElse(""))

  val nameField = Field("name", "name", Data.StringType)
  val idField   = Field("_id", "_id", Data.StringType)

  /** A dataset over the People collection and a record editor on it that may or may not delete; gives the editor's id. */
  def editor(name: String, canDelete: Boolean, extra: Json = Json.obj()): String = {
    // Reading cookie first makes sure the user and session exist before any request is sent.
    cookie
    val dataset = Json.obj("name" -> Json.fromString("people"), "description" -> Json.fromString(""), "enabled" -> Json.True,
      "datasetType" -> Json.fromString("MongoDB"), "database" -> Json.fromString(Elixir.get[MongoDB].temp.name),
      "collection" -> Json.fromString("People"), "filters" -> Json.arr(), "aggregation" -> Json.fromString(""),
      "schema" -> Json.arr(), "access" -> Json.obj("roles" -> Json.arr()))
    // Each test that calls this helper posts the same dataset again, and the status of that post
    // is never checked.
    post("/datasets/data", dataset)
    // The add response is the new editor's JSON. It is merged with the dataset name, the delete
    // flag and one name field, then with extra, so keys in extra win over any set before.
    val added = post("/record-editors/add", Json.obj("name" -> Json.fromString(name), "copyFrom" -> Json.fromString("")))
    assertEquals(added.statusCode, 200, added.body)
    val json  = parse(added.body).toOption.get.deepMerge(Json.obj("dataset" -> Json.fromString("people"),
      "canDelete" -> Json.fromBoolean(canDelete), "fields" -> Json.arr(RecordField(field = nameField).asJson))).deepMerge(extra)
    assertEquals(post("/record-editors/data", json).statusCode, 200)
    // The editor's id is taken from the merged JSON, where it comes from the add response unless
    // extra overrides it.
    json.hcursor.get[String]("_id").toOption.get
  }

  /**
   * Each field is sent as a two-element array of the field's JSON and its string value. An empty
   * id marks a record not yet stored.
   */
  def record(editorId: String, id: String, fields: (Field, String)*): Json = Json.obj(
    "recordId" -> Json.obj("id" -> Json.fromString(id), "dataType" -> Json.fromString("String")),
    "recordEditorId" -> Json.fromString(editorId),
    "fields" -> Json.fromValues(fields.map { case (f, v) => Json.arr(f.asJson, Json.fromString(v)) }))

  test("define a record editor over a dataset, then add, edit, delete and undelete a record with it") {
    val id = editor("People editor", canDelete = true)
    // The new record's _id is given as a field value, p1, and the later calls use that as the
    // record id.
    val added = post("/record-editor/add-record", record(id, "", idField -> "p1", nameField -> "Ann"))
    assertEquals(added.statusCode, 200, added.body)
    assertEquals(names, List("Ann"))

    val edited = post("/record-editor/edit-record", record(id, "p1", nameField -> "Bea"))
    assertEquals(edited.statusCode, 200, edited.body)
    assertEquals(names, List("Bea"))

    assertEquals(post("/record-editor/delete-record", record(id, "p1")).statusCode, 200)
    assertEquals(names, Nil)
    // Undelete brings back the record with its edited name, Bea, rather than the name it was added
    // with.
    assertEquals(post("/record-editor/undelete-record", record(id, "p1")).statusCode, 200)
    assertEquals(names, List("Bea"))
    people.deleteManyT(Filters.empty()).runSyncUnsafe(10.seconds)
  }

  test("an editor that may not delete refuses it and keeps the record") {
    val id = editor("Keeping editor", canDelete = false)
    // The record is stored directly, not through the editor, so only the delete goes through HTTP.
    people.insertOneT(Document("_id" -> "k1", "name" -> "Kim")).runSyncUnsafe(10.seconds)
    val refused = post("/record-editor/delete-record", record(id, "k1"))
    // The refusal is checked by both its status and its exact body text.
    assertEquals((refused.statusCode, refused.body), (400, "Delete disallowed"))
    assertEquals(names, List("Kim"))
    people.deleteManyT(Filters.empty()).runSyncUnsafe(10.seconds)
  }

  test("an add the editor's validation chain finds issues with is refused with them, and nothing is stored") {
    import EtlTestSupport.{chain, chainSet, step}
    cookie
    // The validate chain has one json.Record step that merges a validationIssues array holding one
    // issue into the record it receives.
    EtlTestSupport.store(chainSet("re-checks", "Record checks", chain("validate", step("json.Record", Json.obj("merge" -> Json.fromString("override"),
      "json" -> Json.obj("validationIssues" -> Json.arr(Json.fromString("name is taken"))))))))
    // the chain set is the editor user's
    Elixir.get[CodexDB].getCodexCollection("ChainSets").flatMap(_.updateOneT(com.alvator.codex.CodexFilter.Eq("name", BsonString("Record checks")),
      com.alvator.codex.CodexUpdate.Set("owner", BsonString(UserId)))).runSyncUnsafe(10.seconds)
    // extra adds the etlIntegration, so adds through this editor run the validate chain of Record
    // checks first.
    val id = editor("Checked editor", canDelete = true,
      Json.obj("etlIntegration" -> Model.ETLIntegration(chainSetName = "Record checks", validateAdd = "validate").asJson))
    val refused = post("/record-editor/add-record", record(id, "", idField -> "v1", nameField -> "Val"))
    // Because the chain reports an issue, the add answers 400 with the issue text, and nothing
    // reaches People.
    assertEquals(refused.statusCode, 400)
    assert(refused.body.contains("name is taken"), refused.body)
    assertEquals(names, Nil)
  }

  test("the boolean selector sets a field on the chosen records and counts only those it changed") {
    // Called only for its side effects, the people dataset and the signed-in user; the returned
    // editor id is not needed.
    editor("Flags editor", canDelete = true)
    people.deleteManyT(Filters.empty()).runSyncUnsafe(10.seconds)
    people.insertManyT(List(Document("_id" -> "b1", "ok" -> false), Document("_id" -> "b2", "ok" -> true), Document("_id" -> "b3", "ok" -> false)))
      .runSyncUnsafe(10.seconds)
    // Asks to set ok to true on b1 and b2 of the people dataset. The request is encoded with an
    // encoder derived on the spot.
    val set = post("/record-editor/boolean-selector", BooleanSelectorInfo("people", List("b1", "b2"), "ok", true).asJson(io.circe.generic.semiauto.deriveEncoder))
    // Only b1 changes from false to true; b2 is already true, so the count in the body is 1.
    assertEquals((set.statusCode, set.body), (200, "1"))
    val flags = people.findO().toListL.runSyncUnsafe(10.seconds).map(d => d.get[BsonString]("_id").get.getValue -> d.get[BsonBoolean]("ok").get.getValue)
    assertEquals(flags.toMap, Map("b1" -> true, "b2" -> true, "b3" -> false))
    people.deleteManyT(Filters.empty()).runSyncUnsafe(10.seconds)
  }

  test("a stored editor of version 1.0 is read migrated to 5.0: field paths, string constraints, export flags") {
    val v1 = Json.obj("version" -> Json.fromString("1.0"), "fields" -> Json.arr(Json.obj(
      "field" -> Json.obj("name" -> Json.fromString("city"), "dataType" -> Json.fromString("String")),
      "characterLimit" -> Json.fromInt(20)),
      Json.obj("field" -> Json.obj("name" -> Json.fromString("zip"), "path" -> Json.fromString("address.zip"), "dataType" -> Json.fromString("String")))))
    // The migration is applied straight to the version 1.0 JSON, with no database or HTTP
    // involved.
    val migrated = migration.Migration.handlePreviousJson(v1)
    val field    = migrated.hcursor.downField("fields").downArray
    assertEquals(migrated.hcursor.get[String]("version").toOption, Some("5.0"))
    // A field with no path gets its name, city, as its path, while an existing path, address.zip,
    // is kept.
    assertEquals(field.downField("field").get[String]("path").toOption, Some("city"))
    assertEquals(field.right.downField("field").get[String]("path").toOption, Some("address.zip"))
    // The migration adds lastModifiedOption with an empty lastModified and sets canExportCSV to
    // false.
    assertEquals(migrated.hcursor.downField("lastModifiedOption").get[String]("lastModified").toOption, Some(""))
    assertEquals(migrated.hcursor.get[Boolean]("canExportCSV").toOption, Some(false))
    // The migrated JSON must decode as a RecordEditor; on failure the message shows it indented.
    assert(migrated.as[Model.RecordEditor].isRight, migrated.spaces2)
  }

  test("choices for a field: its distinct values starting with the typed text, whatever the case") {
    editor("Choices editor", canDelete = true)
    people.deleteManyT(Filters.empty()).runSyncUnsafe(10.seconds)
    people.insertManyT(List(Document("_id" -> "c1", "city" -> "Oslo"), Document("_id" -> "c2", "city" -> "Osaka"),
      Document("_id" -> "c3", "city" -> "oslo"), Document("_id" -> "c4", "city" -> "Bergen"))).runSyncUnsafe(10.seconds)
    val choices = post("/record-editor/choice-local/people", Json.obj("fieldName" -> Json.fromString("city"), "text" -> Json.fromString("osl")))
    // The text osl matches Oslo and oslo but neither Osaka nor Bergen. The list is sorted before
    // comparing, which puts Oslo ahead of oslo.
    assertEquals(parse(choices.body).toOption.flatMap(_.hcursor.get[List[String]]("choice").toOption).map(_.sorted), Some(List("Oslo", "oslo")))
    people.deleteManyT(Filters.empty()).runSyncUnsafe(10.seconds)
  }

  test("the editor designer lists the MongoDB datasets to choose from") {
    editor("Designer editor", canDelete = true)
    // Sent with an empty wg query parameter and the editor user's cookie.
    val datasets = TestPlatform.client.send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}/record-editors/datasets?wg="))
      .header("Cookie", cookie).GET().build(), HttpResponse.BodyHandlers.ofString())
    // The only MongoDB dataset defined is people, so the list holds that one name.
    assertEquals(parse(datasets.body).toOption.flatMap(_.as[List[String]].toOption), Some(List("people")), datasets.body)
  }
}
