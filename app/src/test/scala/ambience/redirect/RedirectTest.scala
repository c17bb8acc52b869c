/*
 * Drives short links in the running program as a user holding mod-redirect-edit and mod-etl. The
 * first tests store links through the redirect editor and follow them at /redirect/<url>, checking
 * the status code and Location header. The last test uploads a chain set whose chains use the
 * redirect steps, and then runs those chains through the ETL streaming endpoint.
 */
package ambience.redirect

import java.net.http.HttpRequest

import ambience.SignedInPlatform
import ambience.etl.EtlTestSupport.{chain, chainSet, step}
import ambience.module.ProjectConfig
import com.alvator.arch.Elixir
import io.circe.Json
import io.circe.parser.parse

/** Short links in the running program: kept in the redirect editor, followed at /redirect/<url>. */
class RedirectTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-redirect-edit", "mod-etl"))
  import platform._

  /**
   * The JSON the editor stores for a link. Empty chainset and chain fields mean the link goes
   * straight to location. code is Json so a test can pass either a string constant or a number.
   */
  def redirect(url: String, location: String, code: Json, enabled: Boolean = true): Json = Json.obj("url" -> Json.fromString(url),
    "location" -> Json.fromString(location), "chainset" -> Json.fromString(""), "chain" -> Json.fromString(""),
    "statusCode" -> code, "enabled" -> Json.fromBoolean(enabled))

  test("a redirect kept in the editor is listed and followed with the request's query; disabled and unknown links are not found") {
    // A link that points to an absolute location, with its status code given as the Shared.Http308
    // string.
    assertEquals(post("/redirect-edit/data", redirect("promo", "https://example.org/offer", Json.fromString(Shared.Http308))).statusCode, 200)
    assertEquals(post("/redirect-edit/data", redirect("home", "/start", Json.fromInt(301))).statusCode, 200)
    assertEquals(post("/redirect-edit/data", redirect("off", "/x", Json.fromInt(303), enabled = false)).statusCode, 200)
    // The links are listed with a leading slash even though they were stored without one.
    assertEquals(json(get("/redirect-edit/data")).asArray.get.flatMap(_.hcursor.get[String]("url").toOption).sorted,
      Vector("/home", "/off", "/promo"))
    val promo = get("/redirect/promo?x=a%20b")
    // The request's query, x=a%20b, is appended to the location without being decoded.
    assertEquals((promo.statusCode, promo.headers.firstValue("Location").get), (308, "https://example.org/offer?x=a%20b"))
    // an unsupported status code is stored as 307; a relative location is below the web url
    val home = get("/redirect/home")
    assertEquals((home.statusCode, home.headers.firstValue("Location").get), (307, Elixir.get[ProjectConfig].WebURL + "/start"))
    // A disabled link answers the same 404 as a link that was never stored.
    assertEquals(get("/redirect/off").statusCode, 404)
    assertEquals(get("/redirect/nowhere").statusCode, 404)
  }

  test("a link with a disallowed character or a trailing slash is refused") {
    // A question mark in the url is refused with 400.
    assertEquals(post("/redirect-edit/data", redirect("a?b", "/x", Json.fromInt(307))).statusCode, 400)
    // A url ending in a slash is refused with 400.
    assertEquals(post("/redirect-edit/data", redirect("dir/", "/x", Json.fromInt(307))).statusCode, 400)
  }

  /** The records a chain of the "Redirects" chain set gives for one posted record. */
  def run(chainName: String, record: Json): List[Json] = {
    val r = send(request(s"/etl/endpoint-stream/Redirects/$chainName").header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(record.noSpaces)))
    assertEquals(r.statusCode, 200, r.body)
    r.body.linesIterator.filter(_.nonEmpty).map(parse(_).toOption.get).toList
  }

  test("the redirect steps add, list, disable and remove short links in chains") {
    // Every chain ends with this HttpEndpoint step, which returns its records to the caller.
    val end = step("result.HttpEndpoint", Json.obj())
    val url = Json.obj("urlField" -> Json.fromString("u"))
    // The add step reads the url from u, the location from to, the code from code and the expiry
    // from exp. The chain set's owner is set to the signed-in user.
    val cs = chainSet("cs-redirects", "Redirects",
      chain("add", step("redirect.AddRedirect", Json.obj("urlField" -> Json.fromString("u"), "defaultField" -> Json.fromString("to"),
        "chainsetField" -> Json.fromString(""), "chainField" -> Json.fromString(""), "codeField" -> Json.fromString("code"),
        "expiryField" -> Json.fromString("exp"))), end),
      chain("list", step("redirect.ListRedirect", Json.obj()), end),
      chain("disable", step("redirect.DisableRedirect", url), end),
      chain("remove", step("redirect.RemoveRedirect", url), end))
      .deepMerge(Json.obj("owner" -> Json.fromString(user.id)))
    val boundary = "----redirect-test"
    // The multipart body is built by hand. Its parts are the name, overwrite set to true and the
    // chain set as a file, separated by CRLF and closed with the boundary plus two dashes.
    val body = s"--$boundary\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nRedirects\r\n" +
      s"--$boundary\r\nContent-Disposition: form-data; name=\"overwrite\"\r\n\r\ntrue\r\n" +
      s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"Redirects.chainset.json\"\r\n" +
      s"Content-Type: application/octet-stream\r\n\r\n${cs.noSpaces}\r\n--$boundary--\r\n"
    assertEquals(send(request("/etl/upload").header("Content-Type", s"multipart/form-data; boundary=$boundary")
      .POST(HttpRequest.BodyPublishers.ofString(body))).statusCode, 200)

    // The expiry is given in the relative form +2d, and the link is followed straight away.
    run("add", Json.obj("u" -> Json.fromString("etl-link"), "to" -> Json.fromString("https://example.org/t"),
      "code" -> Json.fromInt(303), "exp" -> Json.fromString("+2d")))
    val link = get("/redirect/etl-link")
    assertEquals((link.statusCode, link.headers.firstValue("Location").get), (303, "https://example.org/t"))
    assert(run("list", Json.obj()).flatMap(_.hcursor.get[String]("url").toOption).contains("/etl-link"))
    // Disable and remove take the url with its leading slash, the form in which list returns it.
    run("disable", Json.obj("u" -> Json.fromString("/etl-link")))
    // A disabled link answers 404 yet is still stored, so removal is a separate step.
    assertEquals(get("/redirect/etl-link").statusCode, 404)
    run("remove", Json.obj("u" -> Json.fromString("/etl-link")))
    assert(!run("list", Json.obj()).flatMap(_.hcursor.get[String]("url").toOption).contains("/etl-link"))
  }
}
