/*
 * Starts a platform whose chore scheduler runs as chore-owner and polls every second. It uploads a
 * data source, a report, a job, a calendar and two schedules over HTTP, then waits for the
 * scheduler to run the job with no request from the test. Results are read back through the
 * repository download endpoint: the schedule's log in the chore folder and the PDF the job
 * rendered there.
 */
package com.alvator.chore

import java.io.File
import java.nio.file.Files

import ambience.SignedInPlatform
import ambience.rmlengine.ReportTestSupport
import io.circe.Json

/** Chore jobs scheduled by the files of the repository's chore folder, run by the program by themselves. */
class ChoreSchedulerTest extends munit.FunSuite {

  val platform = new SignedInPlatform(Nil, List("mod-repository", "mod-repository-admin"),
    Map("ambience.chore.scheduler.user" -> "chore-owner", "ambience.chore.scheduler.interval" -> "1 second"), userName = "chore-owner")

  private val Chore = """xmlns:chore="http://www.alvator.com/ElixirReport/Chore""""

  private def upload(folder: String, name: String, text: String): Unit =
    assertEquals(platform.postForm("/repository/upload", List("path" -> folder, "overwrite" -> "true"), name -> text.getBytes("UTF-8")).statusCode, 200)

  private def download(path: String) = platform.post("/repository/download", Json.obj("path" -> Json.fromString(path)))

  test("a job scheduled in the chore folder runs by itself as its owner and leaves its log beside the schedule") {
    Files.writeString(new File(ReportTestSupport.dir, "people.csv").toPath, "ID,NAME\n1,Ann Archer\n2,Bob Baker\n3,Cy Carter\n")
    upload("/", "people.ds", ReportTestSupport.peopleDS)
    upload("/", "people.rml", ReportTestSupport.peopleReport)
    platform.post("/repository/action/add-folder", """{"path":"/","name":"chore"}""")
    upload("/chore", "people.job", s"""<chore:job $Chore name="people">
      |<chore:loop repeat-count="3"><chore:script language="javascript">done = Number(done) + 1; Log.info("pass " + done);</chore:script></chore:loop>
      |<chore:render-report><chore:report name="/people.rml"/><chore:target name="repository:/chore/people.pdf" mime-type="application/pdf"/></chore:render-report>
      |</chore:job>""".stripMargin)
    upload("/chore", "always.calendar", s"""<chore:calendar $Chore name="always"><chore:cron-expression value="* * * * * ?"/></chore:calendar>""")
    // Both schedules run the same job every second; "people" has no calendar, while "never" refers
    // to the "always" calendar, which the final assertion expects to exclude every run.
    for ((name, calendar) <- List("people" -> "", "never" -> """<chore:calendar-ref calendar="always"/>"""))
      upload("/chore", s"$name.schedule", s"""<chore:schedule $Chore name="$name" job="/chore/people.job" owner="chore-owner">
        |<chore:cron-expression value="* * * * * ?"/>$calendar<chore:param key="done">0</chore:param></chore:schedule>""".stripMargin)

    // The scheduler runs on its own, so the test polls every 500 ms for up to 60 seconds; if time
    // runs out, the assertions below report the log body.
    val deadline = System.currentTimeMillis + 60000
    while (download("/chore/people.log").statusCode != 200 && System.currentTimeMillis < deadline) Thread.sleep(500)
    val log = download("/chore/people.log").body
    assert(log.contains("Log: pass 3") && log.contains("Rendered /people.rml to repository:/chore/people.pdf"), log)
    assert(download("/chore/people.pdf").body.startsWith("%PDF-"))
    // A further 3 seconds, several scheduler intervals, passes before checking that "never" left
    // no log.
    Thread.sleep(3000)
    assertEquals(download("/chore/never.log").statusCode, 404, "the calendar excludes every time")
  }
}
