/*
 * Tests the scheduler module over HTTP, and its cron matching called directly. cookie starts the
 * platform on first use, inserts a user holding mod-scheduler and a session into the admin
 * collections, and builds a session cookie from Base64 of a JSON object naming that session. send
 * attaches the cookie to every request: GET when there is no body, JSON POST when there is one.
 * The status test runs report jobs through ReportUtils.runReportJob and reads their outcome back
 * over HTTP. The last two tests call SchedulerModule.firesBetween on fixed times.
 */
package ambience.scheduler

import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.time.{ZoneId, ZonedDateTime}
import java.util.Base64

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.etl.EtlTestSupport
import ambience.rmlengine.ReportTestSupport
import ambience.scheduler.Model.Trigger
import ambience.scheduler.report.ReportUtils
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The scheduler module in the running program, used over HTTP by a signed-in user. */
class SchedulerModuleTest extends munit.FunSuite {

  /**
   * Being lazy, the user and session are inserted only once per suite. A second insert of the same
   * _id values would be refused by MongoDB. The session expires 3,600,000 ms, one hour, after it
   * is made.
   */
  lazy val cookie: String = {
    TestPlatform.started
    val codexDB = Elixir.get[CodexDB]
    (for {
      users    <- codexDB.getAdminCodexCollection("Users")
      _        <- users.insertOneT(Document("_id" -> BsonString("sched-user"), "name" -> BsonString("sched-user"),
                    "email" -> BsonString("sched-user@127.0.0.1"), "enabled" -> BsonBoolean(true), "roles" -> BsonArray(),
                    "privileges" -> BsonArray(BsonString("mod-scheduler"))))
      sessions <- codexDB.getAdminCodexCollection("Sessions")
      _        <- sessions.insertOneT(Document("_id" -> BsonString("sched-session"), "userId" -> BsonString("sched-user"),
                    "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L)))
    } yield ()).runSyncUnsafe(10.seconds)
    "elx-session=" + Base64.getEncoder.encodeToString("""{"sessionId":"sched-session"}""".getBytes("UTF-8"))
  }

  def send(path: String, body: Option[String]): HttpResponse[String] = {
    // The path is relative to /scheduler/ on the test platform's HTTP port.
    val b = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}/scheduler/$path")).header("Cookie", cookie)
    // The builder methods return the same builder, so the fold's result can be dropped and
    // b.build() below still carries the GET or POST set here.
    body.fold(b.GET())(s => b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(s)))
    TestPlatform.client.send(b.build(), HttpResponse.BodyHandlers.ofString())
  }

  /**
   * The trigger JSON names an owner other than the signed-in user. The save test expects the
   * stored owner to be replaced by the signed-in user.
   */
  def trigger(id: String, cron: String): String =
    s"""{"_id":"$id","name":"Nightly $id","cron":"$cron","enabled":true,"owner":"someone-else",
       |"report":{"report":"/people.rml","mimeType":"application/pdf","init":{},"mode":"scheduled"}}""".stripMargin

  test("a schedule is saved as the user's own and listed; one with a bad cron expression is refused") {
    assertEquals(send("save", Some(trigger("nightly", "0 0 2 * * ?"))).statusCode, 200)
    // The hour field is 99, outside 0 to 23, so the save is answered with 400.
    assertEquals(send("save", Some(trigger("broken", "0 0 99 * * ?"))).statusCode, 400)

    val listed = parse(send("data", None).body).toOption.flatMap(_.asArray).getOrElse(fail("no list"))
    // Only "nightly" is listed, which shows that the refused trigger was never stored.
    assertEquals(listed.flatMap(_.hcursor.get[String]("_id").toOption), Vector("nightly"))
    assertEquals(listed.head.hcursor.get[String]("owner"), Right("sched-user"))
  }

  test("a report run by a trigger shows in the status: completed with its run times, or failed") {
    ReportTestSupport.ready
    // The trigger is built positionally with the cron from the save test, enabled, and owned by
    // the ETL user. Running its job directly, with up to 60 seconds of waiting, records a status
    // without waiting for the cron.
    def run(name: String, report: String) = {
      val t = Trigger(name, name, "0 0 2 * * ?", true, EtlTestSupport.user.id, RunReportRequest(report, "application/pdf"))
      ReportUtils.runReportJob(EtlTestSupport.user, t, t.report).runSyncUnsafe(60.seconds)
    }
    run("People", "/people.rml")
    run("Missing", "/missing.rml")

    // The status entries are keyed by their triggerName as an Option, so an entry without the
    // field would sit under None.
    val status = parse(send("status", None).body).toOption.flatMap(_.asArray).getOrElse(fail("no list"))
      .map(j => j.hcursor.get[String]("triggerName").toOption -> j).toMap
    assertEquals(status(Some("People")).hcursor.get[String]("status"), Right("Completed"))
    assert(status(Some("People")).hcursor.get[Int]("elapsedMs").isRight, status.toString)
    assertEquals(status(Some("Missing")).hcursor.get[String]("status"), Right("Failed"))
  }

  test("a trigger is due when its cron fires after the last minute and not after this one") {
    val at = ZonedDateTime.of(2026, 1, 5, 2, 0, 30, 0, ZoneId.of("UTC"))
    // at is 02:00:30. The window from 01:59:30 to 02:00:30 contains the 02:00:00 firing, so it is
    // due. The next window, 02:00:30 to 02:01:30, does not contain it, so the same firing is not
    // counted twice.
    assert(SchedulerModule.firesBetween("0 0 2 * * ?", at.minusMinutes(1), at))
    assert(!SchedulerModule.firesBetween("0 0 2 * * ?", at, at.plusMinutes(1)))
  }

  test("a day-of-week range that starts at Sunday fires from Sunday to its last day") {
    def firesOn(cron: String, day: Int) = {
      val at = ZonedDateTime.of(2026, 1, day, 2, 0, 30, 0, ZoneId.of("UTC")) // the 4th is a Sunday
      SchedulerModule.firesBetween(cron, at.minusMinutes(1), at)
    }
    for (cron <- List("0 0 2 ? * 0-5", "0 0 2 ? * SUN-FRI"))
      // Days 4 to 9 (Sunday to Friday) must fire and day 10, a Saturday, must not. So the numeric
      // 0 and SUN both have to start the range at Sunday.
      assertEquals((4 to 10).map(firesOn(cron, _)).toList, List(true, true, true, true, true, true, false), cron)
  }
}
