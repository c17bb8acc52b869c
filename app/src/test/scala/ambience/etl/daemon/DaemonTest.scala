/*
 * Drives DaemonManager through saving, starting, stopping and retrying daemons that run stored
 * chains. beforeAll sets the daemon user id property and only then forces ready. Each test polls
 * manager.states or manager.get until a count or flag shows up or 30 seconds pass. The timer test
 * stores its chain set first, while the failure tests name a chain set that is never stored, so
 * every run of their chain fails.
 */
package ambience.etl.daemon

import scala.concurrent.duration._

import ambience.etl.EtlTestSupport._
import ambience.etl.daemon.Model.{Daemon, Job, RetryStrategy}
import com.alvator.arch.Elixir
import io.circe.Json
import monix.execution.Scheduler.Implicits.global

class DaemonTest extends munit.FunSuite {
  override val munitTimeout = Duration(120, "s")

  override def beforeAll(): Unit = {
    System.setProperty("ambience.etl.daemon.user-id", user.id)
    ready
  }

  test("a timer daemon runs its chain every interval until stopped") {
    store(chainSet("cs-timer-daemons", "TimerDaemons",
      chain("tick", step("daemon.ETLDaemonSignature", Json.obj()), step("src.DaemonTimer", Json.obj("intervalSecs" -> Json.fromInt(1))))))
    val manager = Elixir.get[DaemonManager]
    manager.save(Daemon("ticker", job = Job("TimerDaemons", "tick"))).runSyncUnsafe(10.seconds)
    assertEquals(manager.start("ticker").runSyncUnsafe(10.seconds).map(_.status), Right("Running"))
    // This is a def, so each read queries the manager afresh rather than keeping the first
    // snapshot.
    def records = manager.states.runSyncUnsafe(10.seconds).find(_.daemon._id == "ticker").get.records
    val deadline = System.currentTimeMillis + 30000
    while (records < 2 && System.currentTimeMillis < deadline) Thread.sleep(200)
    assert(records >= 2)
    // Stopping a running daemon returns it as Idle, and a second stop on the same daemon is
    // refused with a NotRunning error.
    assertEquals(manager.stop("ticker").runSyncUnsafe(40.seconds).map(_.status), Right("Idle"))
    assert(manager.stop("ticker").runSyncUnsafe(10.seconds).left.exists(_.contains("NotRunning")))
  }

  test("a daemon whose chain fails is started again while it has retries, then marked Failed") {
    val manager = Elixir.get[DaemonManager]
    // Starting a daemon that was never saved comes back as a Left carrying the message, not as a
    // thrown error.
    assert(manager.start("nobody").runSyncUnsafe(10.seconds).left.exists(_.contains("Daemon not found")))
    // With a count of 2 and delaySecs 0, the restarts follow each other at once.
    val retry = RetryStrategy(count = 2, retriesRemaining = 0, strategy = Json.obj("delaySecs" -> Json.fromInt(0)))
    manager.save(Daemon("broken", job = Job("NoSuchChainSet", "none"), retryStrategy = retry)).runSyncUnsafe(10.seconds)
    manager.start("broken").runSyncUnsafe(10.seconds)

    def state = manager.states.runSyncUnsafe(10.seconds).find(_.daemon._id == "broken").get
    val deadline = System.currentTimeMillis + 30000
    while (!state.daemon.isFailed && System.currentTimeMillis < deadline) Thread.sleep(100)
    assert(state.daemon.isFailed, state)
    // the retries were renewed at the start, then used up
    assertEquals(state.daemon.retryStrategy.retriesRemaining, 0)
    // lastError must name the chain set that could not be found.
    assert(state.lastError.exists(_.contains("NoSuchChainSet")), state)
  }

  test("a daemon stopped while it waits to be started again is not started again") {
    val manager = Elixir.get[DaemonManager]
    // A single retry after 3 seconds opens a window in which the daemon waits to restart, and the
    // stop below lands in that window.
    val retry = RetryStrategy(count = 1, retriesRemaining = 0, strategy = Json.obj("delaySecs" -> Json.fromInt(3)))
    manager.save(Daemon("waiting", job = Job("NoSuchChainSet", "none"), retryStrategy = retry)).runSyncUnsafe(10.seconds)
    manager.start("waiting").runSyncUnsafe(10.seconds)

    def daemon = manager.get("waiting").runSyncUnsafe(10.seconds).get
    val deadline = System.currentTimeMillis + 30000
    while (!daemon.isRestarting && System.currentTimeMillis < deadline) Thread.sleep(100)
    assertEquals(manager.stop("waiting").runSyncUnsafe(10.seconds).map(_.status), Right("Idle"))
    // Five seconds outlasts the 3-second retry delay, so a restart that was still pending would
    // have happened by now.
    Thread.sleep(5000)
    assertEquals(daemon.status, "Idle")
  }
}
