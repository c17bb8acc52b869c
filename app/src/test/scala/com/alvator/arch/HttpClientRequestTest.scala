/*
 * Checks HttpClientRequest against a local JDK HttpServer that the fixture starts on a free
 * loopback port for each test. Its /echo handler answers with status 201, an X-Echo header, and
 * one line holding the method, raw query, X-Test header and body, separated by spaces. Tests
 * compare that line to see where the client puts parameters, headers and form fields.
 */
package com.alvator.arch

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8

import com.sun.net.httpserver.{HttpExchange, HttpServer}

class HttpClientRequestTest extends munit.FunSuite {

  // Answers every request with its method, query and body, and a header of its own.
  private val server = FunFixture[String](
    setup = { _ =>
      // Port 0 lets the OS choose a free port, which is read back through getAddress for the URL.
      val s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
      s.createContext("/echo", (ex: HttpExchange) => {
        val body  = new String(ex.getRequestBody.readAllBytes(), UTF_8)
        val reply = s"${ex.getRequestMethod} ${ex.getRequestURI.getRawQuery} ${ex.getRequestHeaders.getFirst("X-Test")} $body".getBytes(UTF_8)
        ex.getResponseHeaders.add("X-Echo", "yes")
        ex.sendResponseHeaders(201, reply.length.toLong)
        ex.getResponseBody.write(reply)
        ex.close()
      })
      s.start()
      // The fixture reads servers only when a test runs, after construction has set the var;
      // teardown stops each server started so far.
      servers = s :: servers
      s"http://127.0.0.1:${s.getAddress.getPort}/echo"
    },
    teardown = _ => servers.foreach(_.stop(0)))
  private var servers: List[HttpServer] = Nil

  server.test("HttpClientRequest gets and posts form data, returning code, body and headers") { url =>
    val got = HttpClientRequest.get(url + "?a=1", Map("b" -> "2"), Map("X-Test" -> "h"))
    assertEquals(got.code, 201)
    // The GET's parameter map is joined to the existing query as "a=1&b=2"; the body is empty, so
    // the line ends in a space.
    assertEquals(new String(got.content, UTF_8), "GET a=1&b=2 h ")
    // The JDK server writes the name as "X-echo".
    assertEquals(got.headers.collectFirst { case (k, v) if k.equalsIgnoreCase("X-Echo") => v }, Some("yes"))

    val posted = HttpClientRequest.post(url + "?a=1", Map("hello" -> "world"))
    // With no X-Test header, getFirst gives null, which the interpolation prints; the form field
    // travels in the body, not in the query.
    assertEquals(new String(posted.content, UTF_8), "POST a=1 null hello=world")
  }

  test("HttpClientRequest refuses a malformed URI") {
    // The space in the path makes the URI malformed, and a RuntimeException is expected.
    intercept[RuntimeException](HttpClientRequest.get("http://127.0.0.1:1/a b"))
  }
}
