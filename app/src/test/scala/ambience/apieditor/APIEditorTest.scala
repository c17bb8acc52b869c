/*
 * Exercises the API management and editor endpoints over HTTP as a user who also holds the test
 * module, which answers the editor's test calls. APIs are added, edited, uploaded, validated and
 * downloaded, and a response's links round-trip through the oas codec. Signed JWTs are produced by
 * generate-jwt and then decoded by running a json.JWTDecoder chain step through ChainRunner. One
 * test inserts a document directly into the API manager's collection to check that another user's
 * unpublished API is hidden.
 */
package ambience.apieditor

import scala.concurrent.duration._

import ambience.{SignedInPlatform, TestModule, TestPlatform}
import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import com.alvator.arch.Elixir
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document

/** The API management and the API editor in the running program, used over HTTP by a user holding mod-api and mod-api-editor. */
class APIEditorTest extends munit.FunSuite {
  // the test module answers the editor's test call
  val platform = new SignedInPlatform(List(classOf[TestModule]), List("mod-api", "mod-api-editor", "mod-test-module"))
  import platform.{cookie, get, json, post, postForm, user}

  /**
   * A small OpenAPI 3.0 document with one path. It is the editor file in the first test, and with
   * its paths removed it is the invalid input for validation.
   */
  val petstore: Json = Json.obj(
    "openapi" -> Json.fromString("3.0.0"),
    "info"    -> Json.obj("title" -> Json.fromString("Pets"), "version" -> Json.fromString("1")),
    "paths"   -> Json.obj("/pets" -> Json.obj("get" -> Json.obj(
      "responses" -> Json.obj("200" -> Json.obj("description" -> Json.fromString("the pets")))))))

  test("an API is added, edited in the editor, read back and downloaded as YAML") {
    val added = post("/api/add", """{"name":"pets","copyFrom":""}""")
    assertEquals(added.statusCode, 200, added.body)
    // The new API's id is read from the reply's _id, and the test fails showing the body if there
    // is none.
    val id = json(added).hcursor.downField("_id").as[String].getOrElse(fail(added.body))

    assertEquals(post(s"/api-editor/$id/file", petstore.noSpaces).statusCode, 200)
    val file = json(get(s"/api-editor/$id/file"))
    // The editor wraps the stored document under "api" and gives it back equal to what was sent.
    assertEquals(file.hcursor.downField("api").focus, Some(petstore))

    val yaml = get(s"/api/data-download/yaml/$id")
    assertEquals(yaml.statusCode, 200, yaml.body)
    // firstValue yields an Optional, so a missing header becomes "" and fails the check. The file
    // name is the API's name followed by .api.yaml.
    assert(yaml.headers.firstValue("Content-Disposition").orElse("").contains("pets.api.yaml"), yaml.headers)
    assert(yaml.body.contains("title: Pets"), yaml.body)
  }

  test("another user's unpublished API is not downloaded") {
    // Evaluated for its effect, before the module is reached directly through Elixir.
    cookie
    // Owned by another user and not published. Blocks until it is written.
    Elixir.get[management.APIManagementModule].apiManager.cltn.insertOneT(Document("_id" -> "others-api", "name" -> "others",
      "owner" -> "someone-else", "published" -> false, "api" -> petstore.noSpaces)).runSyncUnsafe(10.seconds)
    // The download answers 404 for this document.
    assertEquals(get("/api/data-download/json/others-api").statusCode, 404)
  }

  test("validation against the OpenAPI 3.0 schema reports a document without paths and passes a whole one") {
    // A whole document yields an empty JSON array of problems.
    assertEquals(json(post("/api-editor/validate", petstore.noSpaces)), Json.arr())
    // A reply that is not an array becomes an empty vector, so the check below fails and prints
    // it.
    val problems = json(post("/api-editor/validate", petstore.mapObject(_.remove("paths")).noSpaces)).asArray.getOrElse(Vector.empty)
    assert(problems.exists(_.asString.exists(_.contains("paths"))), problems)
  }

  test("an uploaded YAML document is stored when it reads as OpenAPI 3 and refused when it does not") {
    // Posts the YAML text as a form file part named after the API, with the name also as a form
    // field.
    def upload(name: String, data: String) =
      postForm("/api/data-upload/yaml", Map("name" -> name), s"$name.api.yaml" -> data.getBytes("UTF-8"))
    val stored = upload("uploaded", "openapi: 3.0.0\ninfo:\n  title: Up\n  version: '2'\npaths: {}\n")
    assertEquals(stored.statusCode, 200, stored.body)
    assert(get("/api/data").body.contains("uploaded"))
    // a top-level security requirement, a list of objects as OpenAPI writes it, is read and kept
    val secured = upload("secured", "openapi: 3.0.0\ninfo:\n  title: Sec\n  version: '1'\npaths: {}\nsecurity:\n  - api_key: []\n")
    assertEquals(secured.statusCode, 200, secured.body)
    val id = json(secured).hcursor.downField("_id").as[String].getOrElse(fail(secured.body))
    assertEquals(json(get(s"/api-editor/$id/file")).hcursor.downField("api").downField("security").focus,
      Some(Json.arr(Json.obj("api_key" -> Json.arr()))))
    // An info given as a list is not an object, so the upload answers 400.
    assertEquals(upload("broken", "openapi: 3.0.0\ninfo: [1, 2]\n").statusCode, 400)
  }

  test("a response's links, constant link parameters too, are read from and written to its \"links\" key") {
    val response = Json.obj("description" -> Json.fromString("the pet"),
      "links" -> Json.obj("owner" -> Json.obj("operationId" -> Json.fromString("getOwner"),
        "parameters" -> Json.obj("id" -> Json.fromString("$response.body#/ownerId"), "limit" -> Json.fromInt(10)))))
    // The response is decoded from JSON and then written back with its own encoder.
    val decoded = response.as[oas.responses.Response].getOrElse(fail("not decoded"))
    // Both the runtime expression and the constant 10 must survive the round trip unchanged.
    val owner = oas.responses.Response.encoder(decoded).hcursor.downField("links").downField("owner")
    assertEquals((owner.get[String]("operationId"), owner.get[Json]("parameters")),
      (Right("getOwner"), Right(Json.obj("id" -> Json.fromString("$response.body#/ownerId"), "limit" -> Json.fromInt(10)))))
  }

  test("a test call is sent to the API with its cookies and its answer passed back; an unknown method is refused") {
    // The URL points at the test module on the program's own HTTP port, so the editor's call comes
    // back into the running program.
    def call(method: String, path: String = "hello", cookies: Json = Json.obj()) = post("/api-editor/test", Json.obj(
      "method" -> Json.fromString(method), "url" -> Json.fromString(s"http://127.0.0.1:${TestPlatform.httpPort}/test-module/$path"),
      "data" -> Json.fromString(""), "headers" -> Json.obj(), "cookies" -> cookies).noSpaces)
    val answered = call("GET")
    assertEquals((answered.statusCode, answered.body), (200, "hello"))
    // FETCH is not an accepted method, so the call answers 400.
    assertEquals(call("FETCH").statusCode, 400)
    // the session cookie, sent beside another, signs the call in
    val (name, value) = cookie.span(_ != '=')
    val signedIn = call("GET", "private", Json.obj("theme" -> Json.fromString("dark"), name -> Json.fromString(value.drop(1))))
    // The private path answers with the signed-in user's name, which shows the session cookie was
    // forwarded.
    assertEquals((signedIn.statusCode, signedIn.body), (200, "test-user"))
  }

  test("generate-jwt signs the payload with the secret into a token that json.JWTDecoder reads back with that secret only") {
    val generated = post("/api-editor/generate-jwt", Json.obj("algorithm" -> Json.fromString("HS256"),
      "secret" -> Json.fromString("s3cret-key"), "payload" -> Json.fromString("""{"sub":"someone"}""")).noSpaces)
    assertEquals(generated.statusCode, 200, generated.body)
    // Runs a one-step chain over a single document holding the secret and the token. It returns
    // the claims field, or None when the step writes none.
    def decode(secret: String) = Elixir.get[ChainRunner].runChain(user, "decode", List(ChainStep(ChainStepType("json.JWTDecoder"),
      Json.obj("secretField" -> Json.fromString("key"), "jwtField" -> Json.fromString("token"), "outputField" -> Json.fromString("claims")))),
      Observable(Document("key" -> secret, "token" -> generated.body))).toListL.runSyncUnsafe(30.seconds).head.get[BsonDocument]("claims")
    assertEquals(decode("s3cret-key").map(_.getString("sub").getValue), Some("someone"))
    // With the wrong secret the step yields no claims.
    assertEquals(decode("other-key"), None)
    // no key to sign with
    assertEquals(post("/api-editor/generate-jwt", """{"algorithm":"HS256"}""").statusCode, 400)
  }
}
