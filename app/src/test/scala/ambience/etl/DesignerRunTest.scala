/*
 * Drives the designer's /etl-designer/etl-run route over HTTP and splits the answer into BSON
 * documents, each tagged by elxOutputMode as "Record" or "Log". Each test first uploads a chain
 * set with store, then posts a run request built by runRequest. The cancel test also takes the job
 * id from the X-ElxJobId header and posts it to etl-cancel while the answer is still streaming.
 */
package ambience.etl

import java.net.http.{HttpRequest, HttpResponse}

import ambience.TestPlatform
import io.circe.Json
import org.mongodb.scala.bson.BsonString
import EtlTestSupport._

class DesignerRunTest extends munit.FunSuite {
  /**
   * A missing or non-Int32 field reads as -1, so a wrong record fails the equality check instead
   * of throwing.
   */
  def int(d: org.mongodb.scala.bson.collection.immutable.Document, key: String): Int =
    d.get[org.mongodb.scala.bson.BsonInt32](key).map(_.getValue).getOrElse(-1)

  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  /**
   * init carries the input records as a JSON array, stepCount is sent as null, and mode is fixed
   * to "etl-designer".
   */
  def runRequest(csId: String, chain: String, init: Json): String =
    Json.obj("chainSetId" -> Json.fromString(csId), "chainName" -> Json.fromString(chain), "init" -> init,
      "stepCount" -> Json.Null, "mode" -> Json.fromString("etl-designer")).noSpaces

  /** A designer run of the chain, its answer's bytes. */
  def designerRun(csId: String, chain: String, init: Json): HttpResponse[Array[Byte]] =
    TestPlatform.client.send(request("/etl-designer/etl-run").POST(HttpRequest.BodyPublishers.ofString(runRequest(csId, chain, init))).build(),
      HttpResponse.BodyHandlers.ofByteArray())

  test("a chain run from the designer streams its records and its log") {
    store(chainSet("cs-run", "Run", chain("main",
      step("json.Record", Json.obj("merge" -> Json.fromString("override"), "json" -> Json.obj("b" -> Json.fromInt(2)))))))
    // Each of the two input records gets b=2 merged in by the override json.Record step, giving
    // (1,2) and (2,2).
    val response = designerRun("cs-run", "main", Json.arr(Json.obj("a" -> Json.fromInt(1)), Json.obj("a" -> Json.fromInt(2))))
    assertEquals(response.statusCode, 200)
    assert(response.headers.firstValue("X-ElxJobId").isPresent)
    val docs = bsonDocuments(response.body)
    def mode(m: String) = docs.filter(_.get[BsonString]("elxOutputMode").map(_.getValue).contains(m))
    val records = mode("Record")
    assertEquals(records.map(d => (int(d, "a"), int(d, "b"))), List((1, 2), (2, 2)))
    val messages = mode("Log").flatMap(_.get[BsonString]("message").map(_.getValue))
    assert(messages.exists(_.startsWith("Started")) && messages.contains("Completed"), messages)

    // An unknown chain name in a known chain set is answered with 400 rather than an empty stream.
    val unknown = post("/etl-designer/etl-run", runRequest("cs-run", "nothing", Json.obj()))
    assertEquals(unknown.statusCode, 400)
  }

  // The schema URL names a file that does not exist, so the step fails on every run. Twenty runs
  // check that each answer carries an ERROR log and ends with a "Closed" message.
  test("every run of a failing chain answers with its error and its close") {
    store(chainSet("cs-fail", "Fail", chain("main",
      step("validation.JsonSchema", Json.obj("schemaUrl" -> Json.fromString("file:///no/such/schema.json"))))))
    (1 to 20).foreach { i =>
      val response = designerRun("cs-fail", "main", Json.arr(Json.obj("a" -> Json.fromInt(1))))
      val logs = bsonDocuments(response.body).filter(_.get[BsonString]("elxOutputMode").map(_.getValue).contains("Log"))
      def field(k: String) = logs.flatMap(_.get[BsonString](k).map(_.getValue))
      assert(field("level").contains("ERROR") && field("message").last.startsWith("Closed"), s"run $i: ${field("message")}")
    }
  }

  test("cancelling a designer run ends its stream early") {
    val thousand = Json.fromValues((1 to 1000).map(i => Json.obj("n" -> Json.fromInt(i))))
    store(chainSet("cs-big", "Big", chain("main", step("json.Record", Json.obj("merge" -> Json.fromString("override"), "json" -> thousand)))))
    // The body is taken as an InputStream, so send returns once the headers arrive and the cancel
    // can be posted while records still stream.
    val response = TestPlatform.client.send(
      request("/etl-designer/etl-run").POST(HttpRequest.BodyPublishers.ofString(
        runRequest("cs-big", "main", Json.fromValues((1 to 1000).map(i => Json.obj("i" -> Json.fromInt(i))))))).build(),
      HttpResponse.BodyHandlers.ofInputStream())
    val jobId = response.headers.firstValue("X-ElxJobId").get
    assertEquals(post(s"/etl-designer/etl-cancel/$jobId", "").statusCode, 200)
    // Reading may fail when the server cuts the stream. Try turns that into empty bytes, and
    // bsonDocuments drops any partial trailing document.
    val bytes = scala.util.Try(response.body.readAllBytes()).getOrElse(Array.emptyByteArray)
    val records = bsonDocuments(bytes).count(_.get[BsonString]("elxOutputMode").map(_.getValue).contains("Record"))
    // A full run would give 1000 inputs × 1000 json.Record items = 1,000,000 records, so any
    // smaller count shows the stream ended early.
    assert(records < 1000 * 1000, s"$records records")
  }
}
