package ambience.lifecycle

import scala.concurrent.duration._

import ambience.SignedInPlatform
import monix.execution.Scheduler.Implicits.global

/** A restart asked for in the running program: the shared session id changes, which every server watches. */
class LifecycleTest extends munit.FunSuite {
  // the watcher would restart this JVM on the change: it starts after the test
  val platform = new SignedInPlatform(Nil, List("mod-lifecycle"), Map("ambience.lifecycle.monitor.start-after" -> "1 hour"))
  import platform._

  test("a restart with the current session id renews it; a stale id, or none, is refused") {
    cookie
    val current = SessionId.getSessionId().runSyncUnsafe(10.seconds)
    assertEquals(post(s"/lifecycle/restart?sessionId=stale", io.circe.Json.obj()).statusCode, 400)
    assertEquals(post(s"/lifecycle/restart", io.circe.Json.obj()).statusCode, 400)
    assertEquals(post(s"/lifecycle/restart?sessionId=${current.value}", io.circe.Json.obj()).statusCode, 200)
    assert(SessionId.hasSessionIdChanged(current).runSyncUnsafe(10.seconds))
    // the unauthenticated restart path is off unless enabled
    assertEquals(send(request("/lifecycle/restart-code", signedIn = false).GET()).statusCode, 400)
  }
}
