/*
 * Writes chore job XML into the report repository through ReportTestSupport and reads it back with
 * ChoreRepository and JobLoader. It runs the jobs either through RunJob.apply with a parameter map
 * or by building one and running it on a JobContext. Each run happens inside CurrentUser.withUser,
 * so repository reads are made as the test user. Assertions read the job log, the files the job
 * produced, and mail received by the platform's SMTP test server. One test serialises a read job,
 * reads the copy and checks that both give identical XML.
 */
package com.alvator.chore

import java.io.{File, StringWriter}
import java.nio.file.Files

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import ambience.TestPlatform
import ambience.api.Repository
import ambience.etl.EtlTestSupport.user
import ambience.etl.chore.ChoreRepository
import ambience.module.CurrentUser
import ambience.rmlengine.ReportTestSupport
import com.alvator.arch.{Elixir, Path}
import com.alvator.arch.xml.XMLWriter
import com.alvator.chore.model.{Job, Loop, RenderReport, Script}
import com.alvator.chore.sax.{ChoreSAXOut, JobLoader}
import com.alvator.v2.jobengine.job.{JobLog, RecoverableException, RunJob, TaskException}
import jakarta.mail.internet.MimeMultipart
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import monix.execution.Scheduler.Implicits.global

/** Chore job files read from the program's repository, run by the v2 job engine and written back. */
class ChoreJobTest extends munit.FunSuite {

  /**
   * Forcing ReportTestSupport.ready before any test means the repository and report files exist
   * before jobs are written.
   */
  override def beforeAll(): Unit = ReportTestSupport.ready

  /**
   * Every job in this suite has the root name "people", which the round-trip test asserts.
   */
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
      // The loop's "${count}" resolves to 3, and the script raises done from "0" on each pass: 1,
      // 2, 3. So the log holds passes 1 to 3 and no pass 4, and the report title resolves after
      // the loop to "Pass 3".
      val log = RunJob.apply(file, Map("count" -> "3", "done" -> "0", "out" -> out.getPath).asJava).getLog
      assert((1 to 3).forall(i => log.contains(s"Log: pass $i")) && !log.contains("pass 4"), log)
      val reader = new PdfReader(Files.readAllBytes(out.toPath))
      val text = (1 to reader.getNumberOfPages).map(new PdfTextExtractor(reader).getTextFromPage(_)).mkString("\n")
      // Text is taken from every page of the PDF and must hold the title and each name in
      // ReportTestSupport.Names.
      assert(text.contains("Title: Pass 3") && ReportTestSupport.Names.forall(text.contains), text)

      val read = JobLoader.readJob(file)
      ReportTestSupport.write("people-copy.job", xml(read))
      val copy = JobLoader.readJob(ChoreRepository.getFileJ("/people-copy.job"))
      val loop = copy.getTask(0).asInstanceOf[Loop]
      // Reading keeps parameters unresolved, so the copy's repeat count is still the literal
      // "${count}".
      assertEquals((copy.getName, loop.getRepeatCount, loop.getTask(0).asInstanceOf[Script].getText), ("people", "${count}", read.getTask(0).asInstanceOf[Loop].getTask(0).asInstanceOf[Script].getText))
      val report = copy.getTask(1).asInstanceOf[RenderReport]
      assertEquals((report.getReport.getName, report.getReport.getParameterValue("title"), report.getTarget.getMimeType), ("/people.rml", "Pass ${done}", "application/pdf"))
      // Matching serialised forms of the first read and the copy shows that writing drops nothing
      // the reader keeps.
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
      // The job is built and run on a context held here, so tries can be read once the retries
      // have run out with a RecoverableException.
      intercept[RecoverableException](RunJob.build(JobLoader.readJob(ChoreRepository.getFileJ("/failing.job"))).run(context))
      // retry="2" means one try plus two retries; each try raises tries from "0", so it ends at
      // "3".
      assertEquals(context.getProperty("tries"), "3")
      // The cleanup echo runs after each try and reads tries after that try's increment, logging
      // 1, 2 and 3; the disabled echo never logs.
      assert((1 to 3).forall(i => log.getLog.contains(s"Echo: cleaning $i")) && !log.getLog.contains("never"), log.getLog)
    }
  }

  test("a job's command and XML tasks log what the command wrote and the document; its send-mail task reaches the SMTP server") {
    ReportTestSupport.write("mail.job", job(
      """<chore:command>echo hello ${who}</chore:command>
        |<chore:xml><chore:document><greeting to="${who}"/></chore:document></chore:xml>
        |<chore:send-mail from="boss@127.0.0.1" to="${who}@127.0.0.1" subject="People for ${who}">The list.<chore:attachment name="${out}"/></chore:send-mail>""".stripMargin))
    val out = File.createTempFile("people-", ".txt")
    Files.writeString(out.toPath, "Ann Archer")
    val log = asUser(RunJob.apply(ChoreRepository.getFileJ("/mail.job"), Map("who" -> "ann", "out" -> out.getPath).asJava).getLog)
    // The command's output is logged as "INFO Command: hello ann", and the XML task logs its
    // document with who already substituted.
    assert(log.contains("INFO Command: hello ann") && log.contains("<greeting ") && log.contains("""to="ann" />""") && log.contains("Sent \"People for ann\""), log)
    val mail = TestPlatform.greenMail.getReceivedMessages.find(_.getSubject == "People for ann").getOrElse(fail("no mail"))
    // Besides the single recipient, the from address is expected to appear as the message's
    // reply-to.
    assertEquals((mail.getAllRecipients.map(_.toString).toList, mail.getReplyTo.map(_.toString).toList), (List("ann@127.0.0.1"), List("boss@127.0.0.1")))
    // Part 1 of the multipart is the attachment, after the text part; its file name is the
    // attached file's base name.
    val attached = mail.getContent.asInstanceOf[MimeMultipart].getBodyPart(1)
    assertEquals((attached.getFileName, new String(attached.getInputStream.readAllBytes())), (out.getName, "Ann Archer"))

    ReportTestSupport.write("failing-mail.job", job("""<chore:send-mail subject="to nobody">text</chore:send-mail>"""))
    ReportTestSupport.write("failing-command.job", job("""<chore:command>false</chore:command>"""))
    // A mail with no to address and a command exiting with code 1 must each fail with exactly the
    // given TaskException message.
    for ((name, message) <- List("failing-mail" -> "Mail has no recipients", "failing-command" -> "false ended with exit code 1"))
      assertEquals(intercept[TaskException](asUser(RunJob.apply(ChoreRepository.getFileJ(s"/$name.job"), Map.empty[String, String].asJava))).getMessage, message)
  }

  test("a file loop's After criterion on a name takes the files whose names sort after the value") {
    Elixir.get[Repository].createFolderT(ReportTestSupport.admin, Path("/after")).runSyncUnsafe(30.seconds)
    for (name <- List("apple", "mango", "zebra")) ReportTestSupport.write(s"after/$name.txt", name)
    ReportTestSupport.write("after.job", job(
      """<chore:file-loop folder="/after" parameter-name="file"><chore:file-criteria type="Name" when="After" value="m"/><chore:echo>found ${file}</chore:echo></chore:file-loop>"""))
    val log = asUser(RunJob.apply(ChoreRepository.getFileJ("/after.job"), Map.empty[String, String].asJava).getLog)
    // "mango" and "zebra" sort after "m", while "apple" sorts before it; the log shows full
    // repository paths, and "apple" must not appear anywhere.
    assert(log.contains("found /after/mango.txt") && log.contains("found /after/zebra.txt") && !log.contains("apple"), log)
  }

  test("a file loop's Before criterion on a name takes the files whose names sort before the value") {
    Elixir.get[Repository].createFolderT(ReportTestSupport.admin, Path("/before")).runSyncUnsafe(30.seconds)
    for (name <- List("apple", "mango", "zebra")) ReportTestSupport.write(s"before/$name.txt", name)
    ReportTestSupport.write("before.job", job(
      """<chore:file-loop folder="/before" parameter-name="file"><chore:file-criteria type="Name" when="Before" value="m"/><chore:echo>found ${file}</chore:echo></chore:file-loop>"""))
    val log = asUser(RunJob.apply(ChoreRepository.getFileJ("/before.job"), Map.empty[String, String].asJava).getLog)
    // "mango" starts with "m" but is longer, so it sorts after "m"; only "apple" sorts before it.
    assert(log.contains("found /before/apple.txt") && !log.contains("mango") && !log.contains("zebra"), log)
  }
}
