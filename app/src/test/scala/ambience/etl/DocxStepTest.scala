/*
 * Builds a two-paragraph DOCX template with Apache POI and writes it into the repository at
 * /letter.docx as the report admin. It then runs docx.RenderRuntime on two records and parses the
 * first output's "bytes" back with POI. ReportTestSupport.ready in beforeAll starts the program
 * and provides the admin user the repository write needs.
 */
package ambience.etl

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import ambience.api.Repository
import ambience.rmlengine.ReportTestSupport
import com.alvator.arch.{Elixir, Path}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import IOTestSupport._

/** The docx step fills a DOCX template of the repository from each record, through the program's DOCX engine. */
class DocxStepTest extends munit.FunSuite {

  override def beforeAll(): Unit = ReportTestSupport.ready

  test("each record gets the template filled from its fields; a record without a template path is passed on") {
    val doc = new XWPFDocument
    // The first paragraph is expected to be gone from the output. Its ${who} value fills
    // ${greeting} in the second paragraph, so Ann's record yields "Dear Ann,".
    List("/Elx/Parameter/greeting/${who}", "Dear ${greeting},").foreach(doc.createParagraph().createRun().setText(_))
    val template = new ByteArrayOutputStream
    doc.write(template)
    Elixir.get[Repository].writeFileT(ReportTestSupport.admin, Path("/letter.docx"), template.toByteArray).runSyncUnsafe(30.seconds)

    val out = run("docx.RenderRuntime" -> Json.obj())(Document("docx" -> "/letter.docx", "who" -> "Ann"), Document("who" -> "Bob"))
    val filled = new XWPFDocument(new ByteArrayInputStream(out.head.get[BsonBinary]("bytes").get.getData))
    assertEquals(filled.getParagraphs.asScala.map(_.getText).toList, List("Dear Ann,"))
    // Bob's record has no "docx" path, so it passes through without a "bytes" field.
    assertEquals(out(1).get[BsonBinary]("bytes"), None)
  }
}
