/*
 * Tests the config editor over HTTP as a user holding only `mod-config-editor`. `save-config`
 * answers with the new version number, or 0 and an error for bad HOCON. `get-config` lists a
 * section's versions newest first, and `upload` takes a multipart file that becomes the next
 * version. Each test uses its own section names.
 */
package ambience.configeditor

import java.net.http.{HttpRequest, HttpResponse}

import ambience.SignedInPlatform
import io.circe.Json

/** The config editor in the running program: sections saved as HOCON versions, listed and read back. */
class ConfigEditorTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-config-editor"))
  import platform._

  /**
   * `oldName` is empty for a new section and equal to `name` when saving another version of it.
   */
  def save(name: String, oldName: String, content: String): Json =
    json(post("/config-editor/save-config", Json.obj("name" -> Json.fromString(name), "oldName" -> Json.fromString(oldName),
      "content" -> Json.fromString(content))))

  test("a section is saved, saved again as version 2, listed and read back newest first") {
    assertEquals(save("mail", "", "smtp.port = 25").hcursor.get[Int]("newVersion"), Right(1))
    assertEquals(save("mail", "mail", "smtp.port = 2525").hcursor.get[Int]("newVersion"), Right(2))
    assertEquals(json(get("/config-editor/data")).asArray.get.flatMap(_.hcursor.get[String]("name").toOption).toList, List("mail"))
    val versions = json(post("/config-editor/get-config", Json.obj("key" -> Json.fromString("mail")))).asArray.get
    assertEquals(versions.flatMap(_.hcursor.get[String]("content").toOption).toList, List("smtp.port = 2525", "smtp.port = 25"))
  }

  test("content that is not HOCON is refused with version 0; a body without the keys is a bad request") {
    // "a = {" leaves an object unclosed, so it is not valid HOCON and no version is created.
    val r = save("broken", "", "a = {")
    assertEquals(r.hcursor.get[Int]("newVersion"), Right(0))
    assert(r.hcursor.get[String]("error").isRight)
    // A body without `oldName` and `content` is refused outright with 400, not answered with
    // version 0.
    assertEquals(post("/config-editor/save-config", Json.obj("name" -> Json.fromString("x"))).statusCode, 400)
  }

  /**
   * Builds the multipart body by hand: fields `name`, `overwrite=true` and a file part
   * `<name>.config.json` holding the JSON, separated by CRLFs and closed with `--boundary--`.
   */
  def upload(name: String, file: Json): HttpResponse[String] = {
    val b = "----ce-test-boundary"
    val body = s"--$b\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n$name\r\n" +
      s"--$b\r\nContent-Disposition: form-data; name=\"overwrite\"\r\n\r\ntrue\r\n" +
      s"--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name.config.json\"\r\n" +
      s"Content-Type: application/octet-stream\r\n\r\n${file.noSpaces}\r\n--$b--\r\n"
    send(request("/config-editor/upload").header("Content-Type", s"multipart/form-data; boundary=$b")
      .POST(HttpRequest.BodyPublishers.ofString(body)))
  }

  test("an uploaded section is stored as a new version whose enabled flag the older versions take; bad HOCON is refused") {
    def file(enabled: Boolean, content: String) =
      Json.obj("name" -> Json.fromString("proxy"), "enabled" -> Json.fromBoolean(enabled), "content" -> Json.fromString(content))
    assertEquals(upload("proxy", file(true, "host = a")).statusCode, 200)
    // an existing name takes the upload as its next version
    assertEquals(upload("proxy", file(false, "host = b")).statusCode, 200)
    val versions = json(post("/config-editor/get-config", Json.obj("key" -> Json.fromString("proxy")))).asArray.get
    // The second upload has enabled false, and both versions report false, newest first: 2 then 1.
    assertEquals(versions.map(v => (v.hcursor.get[Int]("version").toOption.get, v.hcursor.get[Boolean]("enabled").toOption.get)).toList,
      List(2 -> false, 1 -> false))
    // An upload whose content is not HOCON is refused with 400.
    assertEquals(upload("proxy", file(true, "host = {")).statusCode, 400)
  }
}
