/*
 * Calls chains that end in result.HttpEndpoint through the /etl/endpoint* routes, each of which
 * answers in a different form. beforeAll uploads one chain set "Http" whose chains each start with
 * an override json.Record that shapes the reply. Every chain except "internal" ends in the
 * endpoint step.
 */
package ambience.etl

import java.util.Base64

import io.circe.Json
import EtlTestSupport._

class EndpointTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  val endpoint: Json = step("result.HttpEndpoint", Json.obj())

  def record(json: Json): Json = step("json.Record", Json.obj("merge" -> Json.fromString("override"), "json" -> json))

  override def beforeAll(): Unit = {
    val pdf = Base64.getEncoder.encodeToString("%PDF-1".getBytes("UTF-8"))
    store(chainSet("cs-http", "Http",
      chain("echo", record(Json.obj("seen" -> Json.True)), endpoint),
      chain("two", record(Json.arr(Json.obj("n" -> Json.fromInt(1)), Json.obj("n" -> Json.fromInt(2)))), endpoint),
      chain("created", record(Json.obj("elxStatusCode" -> Json.fromInt(201))), endpoint),
      chain("bytes", record(Json.obj("bytes" -> Json.fromString("hello"), "mimeType" -> Json.fromString("text/plain"),
        "filename" -> Json.fromString("hello.txt"))), endpoint),
      chain("redirect", record(Json.obj("location" -> Json.fromString("/elsewhere"))), endpoint),
      chain("internal", record(Json.obj("secret" -> Json.True)))))
  }

  test("a chain ending in an HttpEndpoint is called over HTTP in each mode") {
    // /etl/endpoint answers with all records as one JSON array; chain "two" gives n=1 and n=2.
    val all = json(get("/etl/endpoint/Http/two")).asArray.get
    assertEquals(all.flatMap(_.hcursor.get[Int]("n").toOption), Vector(1, 2))

    // The posted JSON becomes the input record, so the reply has both the posted q and the merged
    // seen.
    val posted = post("/etl/endpoint-record/Http/echo", """{"q":"x"}""")
    assertEquals(posted.statusCode, 200)
    assertEquals(json(posted).hcursor.get[String]("q"), Right("x"))
    assertEquals(json(posted).hcursor.get[Boolean]("seen"), Right(true))
    // An elxStatusCode field of 201 in the record becomes the HTTP status.
    assertEquals(get("/etl/endpoint-record/Http/created").statusCode, 201)

    // endpoint-stream sends one JSON record per line.
    val lines = get("/etl/endpoint-stream/Http/two").body.split("\n").toList
    assertEquals(lines.map(l => io.circe.parser.parse(l).toOption.get.hcursor.get[Int]("n").toOption.get), List(1, 2))

    // endpoint-bytes sends the "bytes" field as the body and mimeType as the Content-Type.
    val bytes = getBytes("/etl/endpoint-bytes/Http/bytes")
    assertEquals(new String(bytes.body, "UTF-8"), "hello")
    assertEquals(bytes.headers.firstValue("Content-Type").get, "text/plain")

    // A "location" field turns into a 303 answer with that Location header.
    val redirect = get("/etl/endpoint-redirect/Http/redirect")
    assertEquals(redirect.statusCode, 303)
    assertEquals(redirect.headers.firstValue("Location").get, "/elsewhere")
  }

  test("a chain without an HttpEndpoint step is refused") {
    // A chain without HttpEndpoint is answered with 404, just like a chain that does not exist,
    // and none of its record data reaches the body.
    val refused = get("/etl/endpoint/Http/internal")
    assertEquals(refused.statusCode, 404)
    assert(!refused.body.contains("secret"), refused.body)
    assertEquals(get("/etl/endpoint/Http/missing").statusCode, 404)
  }
}
