/*
 * Starts a Netty server on a free local port with a small shop handler mounted under the shop
 * segment, then drives it with the JDK HTTP client over HTTP/1.1. beforeAll must finish before any
 * test runs, because base reads NettyServer.BindPort, which comes from the Config registered
 * there. afterAll shuts the server down. The routes echo what they received as plain text, so each
 * test checks path segments, query and form parameters, cookies, ETags and multipart uploads by
 * comparing response bodies.
 */
package com.alvator.gravity

import java.net.{InetAddress, ServerSocket, Socket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.nio.charset.StandardCharsets.UTF_8

import scala.concurrent.duration._
import scala.util.{Random, Try}

import com.alvator.arch.{DataBytes, Elixir}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.netty4.NettyServer
import com.alvator.webserver.ETag
import com.typesafe.config.{Config, ConfigFactory}
import monix.execution.Scheduler.Implicits.global

class GravityHttpTest extends munit.FunSuite {

  val shop: Handler = GravitySystem.fromRoutes(List(
    GravityRoute.pathOnly(GET, "item/*", GravitySystem.extractOne { id => (request: GravityRequest) =>
      // A missing user cookie or q parameter becomes an empty string, so the echoed text keeps its
      // shape either way.
      val user = request.cookies.get("user").map(_.value).getOrElse("")
      GravityResponse.text(s"item ${id.value} q=${request.parameter("q").getOrElse("")} user=$user")
    }),
    GravityRoute.pathOnly(POST, "order") { (request: GravityRequest) =>
      // item and count are read from the url-encoded POST body; the item value is also sent back
      // as the last cookie.
      val item = request.parameter("item").getOrElse("")
      GravityResponse.text(s"order $item x${request.parameter("count").getOrElse("")}")
        .withHeader(GravityCookie("last", item).asSetCookieHeader)
    },
    GravityRoute.path(GET, "logo", IfNoneMatchHandler("v1")(
      GravityResponse(headers = Headers(Header.ETag("v1")), body = DataBytes("LOGO")))),
    GravityRoute.pathOnly(POST, "upload") { (request: GravityRequest) =>
      // Only a file form item that is a FileUploadItem is answered, with its filename, length, the
      // ETag of its bytes and the note field; anything else gets BadRequestResponse.
      request.formItems.get("file") match {
        case Some(FileUploadItem(_, filename, length, data, _)) =>
          GravityResponse.text(s"$filename $length ${ETag.computeETag(data.bytes)} ${request.formParameter("note").getOrElse("")}")
        case _ => BadRequestResponse
      }
    }
  ))

  val system: Handler = GravitySystem.fromMap(Map(Segment("shop") -> shop))

  val client: HttpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
  /**
   * Lazy so that BindPort is read only after beforeAll has registered the Config holding the
   * chosen port.
   */
  lazy val base = s"http://127.0.0.1:${NettyServer.BindPort}"

  override def beforeAll(): Unit = {
    // Binding port 0 lets the OS pick a free port; the socket is closed at once so Netty can bind
    // that number.
    val socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))
    val port = try socket.getLocalPort finally socket.close()
    // A Config already in Elixir, for instance one registered by another test class, is kept, and
    // the server then binds to whatever port it names.
    if (Elixir.getOpt[Config].isEmpty)
      Elixir.registerInstance[Config](ConfigFactory.parseString(s"ambience.bindPort = $port").withFallback(ConfigFactory.load()))
    // Runs on its own daemon thread so beforeAll can go on to wait for the port.
    val server = new Thread(() => NettyServer.run(system))
    server.setDaemon(true)
    server.start()
    val deadline = System.currentTimeMillis + 10000
    // Polls every 50 ms until a TCP connect succeeds or 10 s have passed; on timeout the tests go
    // ahead and fail on their first request.
    while (Try(new Socket("127.0.0.1", NettyServer.BindPort).close()).isFailure && System.currentTimeMillis < deadline)
      Thread.sleep(50)
  }

  override def afterAll(): Unit = NettyServer.shutdown().runSyncUnsafe(30.seconds)

  /**
   * Bodies are decoded as UTF-8; paths passed to get are absolute and appended to base.
   */
  def send(request: HttpRequest.Builder): HttpResponse[String] = client.send(request.build(), BodyHandlers.ofString(UTF_8))
  def get(path: String): HttpRequest.Builder = HttpRequest.newBuilder(URI.create(base + path))

  test("gravity serves routes over HTTP: path segments, query, form parameters and cookies") {
    // The %20 in the query is decoded, so q reads red hat; the Cookie header supplies user=ann.
    val item = send(get("/shop/item/42?q=red%20hat").header("Cookie", "user=ann"))
    assertEquals((item.statusCode, item.body), (200, "item 42 q=red hat user=ann"))

    val order = send(get("/shop/order").header("Content-Type", "application/x-www-form-urlencoded")
      .POST(BodyPublishers.ofString("item=hat&count=2")))
    assertEquals((order.statusCode, order.body), (200, "order hat x2"))
    assert(order.headers.firstValue("Set-Cookie").orElse("").startsWith("last=hat"))

    assertEquals(send(get("/shop/nothing")).statusCode, 404)
    assertEquals(send(get("/elsewhere/item/42")).statusCode, 404)
  }

  test("an unchanged resource answers 304 to its ETag in If-None-Match") {
    val first = send(get("/shop/logo"))
    // The ETag header carries v1 in its quoted form, and that quoted value is what If-None-Match
    // must send back.
    assertEquals((first.statusCode, first.body, first.headers.firstValue("ETag").orElse("")), (200, "LOGO", "\"v1\""))
    assertEquals(send(get("/shop/logo").header("If-None-Match", "\"v1\"")).statusCode, 304)
  }

  test("a multipart upload arrives whole") {
    // A fixed seed keeps the 200000 payload bytes the same on every run.
    val bytes = new Array[Byte](200000)
    new Random(7).nextBytes(bytes)
    val boundary = "gravity-test-boundary"
    val head = s"--$boundary\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nholiday\r\n" +
      s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.bin\"\r\n" +
      "Content-Type: application/octet-stream\r\n\r\n"
    // The note part comes first, then the file part's raw bytes, then the closing boundary; the
    // reply's length and ETag must match exactly the bytes sent.
    val body = head.getBytes(UTF_8) ++ bytes ++ s"\r\n--$boundary--\r\n".getBytes(UTF_8)
    val upload = send(get("/shop/upload").header("Content-Type", s"multipart/form-data; boundary=$boundary")
      .POST(BodyPublishers.ofByteArray(body)))
    assertEquals((upload.statusCode, upload.body), (200, s"photo.bin 200000 ${ETag.computeETag(bytes)} holiday"))
  }
}
