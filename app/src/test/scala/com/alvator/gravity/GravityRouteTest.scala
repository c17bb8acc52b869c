/*
 * Calls route tables directly, without a server, and checks the status code and text body each
 * request produces. run waits up to five seconds for the handler's Task and reduces the response
 * to a pair. echo reports the method and the unmatched path, so a test can see how much of the
 * path a route consumed.
 */
package com.alvator.gravity

import scala.concurrent.duration._

import com.alvator.arch.{DataBytes, FullDataBytes}
import com.alvator.gravity.Gravity._
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global

class GravityRouteTest extends munit.FunSuite {

  // answers with the method and the path left for the handler
  val echo: Handler = request => Task.now(GravityResponse.text(s"${request.method} ${request.unmatchedPath}"))

  def run(handler: Handler, request: GravityRequest): (Int, String) = {
    val response = handler(request).runSyncUnsafe(5.seconds)
    // Any body that is not FullDataBytes reads as empty, which is why the 404 and 405 cases
    // compare with an empty string.
    val body = response.body match {
      case FullDataBytes(bytes) => new String(bytes, DataBytes.UTF_8)
      case _                    => ""
    }
    (response.status.code, body)
  }

  test("routes match whole paths, prefixes and wildcards; the handler sees the rest of the path") {
    val routes = GravitySystem.fromRoutes(List(
      GravityRoute.path("a/*")(echo),
      GravityRoute.pathPrefix("b/c", echo)
    ))
    assertEquals(run(routes, GravityRequest.get(Path("a/x"))), (200, "GET x"))
    assertEquals(run(routes, GravityRequest.get(Path("b/c/d/e"))), (200, "GET d/e"))
    assertEquals(run(routes, GravityRequest.get(Path("a"))), (404, ""))
    assertEquals(run(routes, GravityRequest.get(Path("a/x/y"))), (404, ""))
    assertEquals(run(routes, GravityRequest.get(Path("b"))), (404, ""))
  }

  test("method rules: path(method) falls through to later routes, pathOnly answers 405") {
    val routes = GravitySystem.fromRoutes(List(
      GravityRoute.path(POST, "p")(_ => OkResponseT),
      GravityRoute.pathOnly(POST, "q", echo),
      GravityRoute.all(_ => BadRequestResponseT)
    ))
    assertEquals(run(routes, GravityRequest.post(Path("p")))._1, 200)
    // GET p misses the POST-only path route and falls through to all, which answers 400. GET q
    // stops at pathOnly, which answers 405.
    assertEquals(run(routes, GravityRequest.get(Path("p")))._1, 400)
    assertEquals(run(routes, GravityRequest.get(Path("q")))._1, 405)
  }

  test("fromMap dispatches on the first segment and extractors take segments in order") {
    val system = GravitySystem.fromMap(Map(
      Segment("m") -> GravitySystem.extractTwo((a, b) => request =>
        Task.now(GravityResponse.text(s"${a.value},${b.value},${request.unmatchedPath}")))
    ))
    // extractTwo takes 1 and 2 after the m segment and leaves 3 unmatched. With only one segment
    // left, or with an unknown or empty first segment, the answer is 404.
    assertEquals(run(system, GravityRequest.get(Path("m/1/2/3"))), (200, "1,2,3"))
    assertEquals(run(system, GravityRequest.get(Path("m/1"))), (404, ""))
    assertEquals(run(system, GravityRequest.get(Path("n/1/2"))), (404, ""))
    assertEquals(run(system, GravityRequest.get(Path.empty)), (404, ""))
  }
}
