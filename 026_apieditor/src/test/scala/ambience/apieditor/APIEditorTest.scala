package ambience.apieditor

import ambience.{SignedInPlatform, TestModule, TestPlatform}
import io.circe.Json

/** The API management and the API editor in the running program, used over HTTP by a user holding mod-api and mod-api-editor. */
class APIEditorTest extends munit.FunSuite {
  // the test module answers the editor's test call
  val platform = new SignedInPlatform(List(classOf[TestModule]), List("mod-api", "mod-api-editor", "mod-test-module"))
  import platform.{cookie, get, json, post, postForm}

  val petstore: Json = Json.obj(
    "openapi" -> Json.fromString("3.0.0"),
    "info"    -> Json.obj("title" -> Json.fromString("Pets"), "version" -> Json.fromString("1")),
    "paths"   -> Json.obj("/pets" -> Json.obj("get" -> Json.obj(
      "responses" -> Json.obj("200" -> Json.obj("description" -> Json.fromString("the pets")))))))

  test("an API is added, edited in the editor, read back and downloaded as YAML") {
    val added = post("/api/add", """{"name":"pets","copyFrom":""}""")
    assertEquals(added.statusCode, 200, added.body)
    val id = json(added).hcursor.downField("_id").as[String].getOrElse(fail(added.body))

    assertEquals(post(s"/api-editor/$id/file", petstore.noSpaces).statusCode, 200)
    val file = json(get(s"/api-editor/$id/file"))
    assertEquals(file.hcursor.downField("api").focus, Some(petstore))

    val yaml = get(s"/api/data-download/yaml/$id")
    assertEquals(yaml.statusCode, 200, yaml.body)
    assert(yaml.headers.firstValue("Content-Disposition").orElse("").contains("pets.api.yaml"), yaml.headers)
    assert(yaml.body.contains("title: Pets"), yaml.body)
  }

  test("validation against the OpenAPI 3.0 schema reports a document without paths and passes a whole one") {
    assertEquals(json(post("/api-editor/validate", petstore.noSpaces)), Json.arr())
    val problems = json(post("/api-editor/validate", petstore.mapObject(_.remove("paths")).noSpaces)).asArray.getOrElse(Vector.empty)
    assert(problems.exists(_.asString.exists(_.contains("paths"))), problems)
  }

  test("an uploaded YAML document is stored when it reads as OpenAPI 3 and refused when it does not") {
    def upload(name: String, data: String) =
      postForm("/api/data-upload/yaml", Map("name" -> name), s"$name.api.yaml" -> data.getBytes("UTF-8"))
    val stored = upload("uploaded", "openapi: 3.0.0\ninfo:\n  title: Up\n  version: '2'\npaths: {}\n")
    assertEquals(stored.statusCode, 200, stored.body)
    assert(get("/api/data").body.contains("uploaded"))
    assertEquals(upload("broken", "openapi: 3.0.0\ninfo: [1, 2]\n").statusCode, 400)
  }

  test("a test call is sent to the API with its cookies and its answer passed back; an unknown method is refused") {
    def call(method: String, path: String = "hello", cookies: Json = Json.obj()) = post("/api-editor/test", Json.obj(
      "method" -> Json.fromString(method), "url" -> Json.fromString(s"http://127.0.0.1:${TestPlatform.httpPort}/test-module/$path"),
      "data" -> Json.fromString(""), "headers" -> Json.obj(), "cookies" -> cookies).noSpaces)
    val answered = call("GET")
    assertEquals((answered.statusCode, answered.body), (200, "hello"))
    assertEquals(call("FETCH").statusCode, 400)
    // the session cookie, sent beside another, signs the call in
    val (name, value) = cookie.span(_ != '=')
    val signedIn = call("GET", "private", Json.obj("theme" -> Json.fromString("dark"), name -> Json.fromString(value.drop(1))))
    assertEquals((signedIn.statusCode, signedIn.body), (200, "test-user"))
  }
}
