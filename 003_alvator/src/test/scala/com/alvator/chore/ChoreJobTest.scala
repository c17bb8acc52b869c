package com.alvator.chore

import java.io.{File, StringWriter}
import java.nio.file.Files

import scala.jdk.CollectionConverters._

import ambience.etl.EtlTestSupport.user
import ambience.etl.chore.ChoreRepository
import ambience.module.CurrentUser
import ambience.rmlengine.ReportTestSupport
import com.alvator.arch.xml.XMLWriter
import com.alvator.chore.model.{Job, Loop, RenderReport, Script}
import com.alvator.chore.sax.{ChoreSAXOut, JobLoader}
import com.alvator.v2.jobengine.job.{JobLog, RecoverableException, RunJob}
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor

/** Chore job files read from the program's repository, run by the v2 job engine and written back. */
class ChoreJobTest extends munit.FunSuite {

  override def beforeAll(): Unit = ReportTestSupport.ready

  private def job(tasks: String): String =
    s"""<?xml version="1.0" encoding="UTF-8"?>
       |<chore:job xmlns:chore="http://www.alvator.com/ElixirReport/Chore" name="people">$tasks</chore:job>""".stripMargin

  private def asUser[T](fn: => T): T = CurrentUser.withUser(user)(fn)

  private def xml(job: Job): String = {
    val w = new StringWriter
    ChoreSAXOut.process(new XMLWriter(w), job, true)
    w.toString
  }

  test("a job file with a loop, a script and a report is read, run and written back") {
    ReportTestSupport.write("people.job", job(
      """<chore:loop name="passes" repeat-count="${count}">
        |  <chore:script name="tally" language="javascript">done = Number(done) + 1; Log.info("pass " + done);</chore:script>
        |</chore:loop>
        |<chore:render-report name="people">
        |  <chore:report name="/people.rml"><chore:parameters><chore:param key="title" enabled="Yes">Pass ${done}</chore:param></chore:parameters></chore:report>
        |  <chore:target name="${out}" mime-type="application/pdf"/>
        |</chore:render-report>""".stripMargin))
    val out = File.createTempFile("people-", ".pdf")
    asUser {
      val file = ChoreRepository.getFileJ("/people.job")
      val log = RunJob.apply(file, Map("count" -> "3", "done" -> "0", "out" -> out.getPath).asJava).getLog
      assert((1 to 3).forall(i => log.contains(s"Log: pass $i")) && !log.contains("pass 4"), log)
      val reader = new PdfReader(Files.readAllBytes(out.toPath))
      val text = (1 to reader.getNumberOfPages).map(new PdfTextExtractor(reader).getTextFromPage(_)).mkString("\n")
      assert(text.contains("Title: Pass 3") && ReportTestSupport.Names.forall(text.contains), text)

      val read = JobLoader.readJob(file)
      ReportTestSupport.write("people-copy.job", xml(read))
      val copy = JobLoader.readJob(ChoreRepository.getFileJ("/people-copy.job"))
      val loop = copy.getTask(0).asInstanceOf[Loop]
      assertEquals((copy.getName, loop.getRepeatCount, loop.getTask(0).asInstanceOf[Script].getText), ("people", "${count}", read.getTask(0).asInstanceOf[Loop].getTask(0).asInstanceOf[Script].getText))
      val report = copy.getTask(1).asInstanceOf[RenderReport]
      assertEquals((report.getReport.getName, report.getReport.getParameterValue("title"), report.getTarget.getMimeType), ("/people.rml", "Pass ${done}", "application/pdf"))
      assertEquals(xml(copy), xml(read))
    }
  }

  test("a failing task is retried as on-failure says, with its cleanup after each try; a disabled task is not run") {
    ReportTestSupport.write("failing.job", job(
      """<chore:on-failure retry="2"><chore:echo>cleaning ${tries}</chore:echo></chore:on-failure>
        |<chore:echo enabled="No">never</chore:echo>
        |<chore:script language="javascript">tries = Number(tries) + 1; throw "broken";</chore:script>""".stripMargin))
    asUser {
      val log = new JobLog
      val context = new JobContext(Map("tries" -> "0").asJava, log)
      intercept[RecoverableException](RunJob.build(JobLoader.readJob(ChoreRepository.getFileJ("/failing.job"))).run(context))
      assertEquals(context.getProperty("tries"), "3")
      assert((1 to 3).forall(i => log.getLog.contains(s"Echo: cleaning $i")) && !log.getLog.contains("never"), log.getLog)
    }
  }
}
