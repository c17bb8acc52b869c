/*
 * Stores a finished report and checks it lands in the report portal. It sets system properties
 * that send the report-portal module's content to an in-memory binary-store location named portal,
 * then renders /people.rml to PDF for the test user. The result goes through
 * ReportUtils.storeAndNotify. The test then checks the ReportPortal record and the content bytes
 * that record points to.
 */
package ambience.reportportal

import scala.concurrent.duration._

import ambience.api.{BinaryStore, RMLEngine}
import ambience.api.Notifications.Source
import ambience.api.ReportEngine.{Request, TemplatePath}
import ambience.etl.EtlTestSupport.user
import ambience.report.ReportUtils
import ambience.rmlengine.ReportTestSupport
import com.alvator.arch.{Elixir, MimeTypes}
import com.alvator.codex.CodexDB
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.BsonString

/** A finished report stored for its user, as the scheduler and the queued report jobs store them. */
class ReportPortalTest extends munit.FunSuite {
  /**
   * The properties are set before ReportTestSupport.ready is first reached.
   */
  override def beforeAll(): Unit = {
    // the portal's content goes to the binary store location "portal", in memory
    System.setProperty("ambience.binary-store.locations.portal.class", "ambience.etl.MemoryLocation")
    System.setProperty("ambience.modules.report-portal.binary-store", "portal")
    ReportTestSupport.ready
  }

  test("the rendered report is kept in the portal's store and listed for its owner") {
    val result = Elixir.get[RMLEngine].renderReport(user, Request(TemplatePath("/people.rml"), MimeTypes.PDF, Json.obj(), Json.obj()))
      .runSyncUnsafe(60.seconds)
    ReportUtils.storeAndNotify(user, TemplatePath("/people.rml"), Source("report-portal"), result).runSyncUnsafe(60.seconds)
    // Takes the first ReportPortal record on the assumption that it is the one stored above.
    val record = Elixir.get[CodexDB].getCodexCollection("ReportPortal").flatMap(_.findO().toListL).runSyncUnsafe(10.seconds).head
    assertEquals(record.get[BsonString]("owner").map(_.getValue), Some(user.id))
    // The stored filename is the template's base name with a .pdf extension.
    assertEquals(record.get[BsonString]("filename").map(_.getValue), Some("people.pdf"))
    // The record's contentId names the stored content inside the portal location.
    val content = BinaryStore.get(BinaryStore.Id("portal", BinaryStore.ContentId(record.get[BsonString]("contentId").get.getValue)))
      .runSyncUnsafe(10.seconds).get
    val bytes = content.bytes.observable.toListL.runSyncUnsafe(10.seconds).flatten
    // A PDF file starts with the bytes %PDF, so the first four bytes confirm the stored content is
    // the rendered PDF.
    assertEquals(new String(bytes.take(4).toArray), "%PDF")
  }
}
