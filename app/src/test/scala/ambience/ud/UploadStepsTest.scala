/*
 * Runs the upload ETL steps through chains kept in one chain set, each called over HTTP. chainSet
 * stores the chains copy, read, names and clear once, on first use. run posts one record to a
 * chain and parses the newline-separated JSON records it returns. The test uses them in order:
 * read expects the file that copy stores, and clear must leave src.txt readable.
 */
package ambience.ud

import java.net.http.{HttpRequest, HttpResponse}

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.ie.IETestSupport._
import ambience.module.UserDB
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The upload steps in a chain, called over HTTP through an ETL endpoint. */
class UploadStepsTest extends munit.FunSuite {
  override val munitTimeout = 180.seconds

  def step(stepType: String, json: Json = Json.obj()): Json = ambience.etl.EtlTestSupport.step(stepType, json)

  /**
   * Every chain ends with a result.HttpEndpoint step appended after the given steps. This is what
   * lets the test call the chains through the endpoint URLs.
   */
  def chain(name: String, steps: Json*): (String, Json) =
    name -> Json.obj("name" -> Json.fromString(name), "steps" -> Json.fromValues(steps :+ step("result.HttpEndpoint")))

  lazy val chainSet: Unit = {
    // Touching cookie first signs in ie-user from IETestSupport. That user's id is then read back
    // and used as the chain set's owner.
    cookie
    val owner = Elixir.get[UserDB].getUserByName("ie-user").runSyncUnsafe(30.seconds).get.id
    val cs = Json.obj("_id" -> Json.fromString("cs-ud"), "name" -> Json.fromString("UD"), "description" -> Json.fromString(""),
      "owner" -> Json.fromString(owner), "access" -> Json.obj("roles" -> Json.arr()), "enabled" -> Json.True,
      "imports" -> Json.arr(), "workgroups" -> Json.arr(), "chains" -> Json.fromFields(List(
        chain("copy", step("upload.UploadReaderField", Json.obj("name" -> Json.fromString("file"), "category" -> Json.fromString("cat"))),
          step("upload.Upload", Json.obj("category" -> Json.fromString("etl-out"), "description" -> Json.fromString(""),
            "overwrite" -> Json.False, "roles" -> Json.arr()))),
        chain("read", step("upload.UploadReader", Json.obj("name" -> Json.fromString("copy.txt"), "category" -> Json.fromString("etl-out")))),
        chain("names", step("upload.UploadNames")),
        chain("clear", step("upload.ClearChunks")))))
    val stored = postForm("/etl/upload", Map("name" -> "UD", "overwrite" -> "true"), "UD.chainset.json" -> cs.noSpaces.getBytes("UTF-8"))
    // The chain set is posted as an uploaded file named UD.chainset.json, and it must be accepted
    // before any chain runs.
    assertEquals(stored.statusCode, 200, stored.body)
  }

  /** The records a chain gives for one posted record. */
  def run(chainName: String, body: Json): List[Json] = {
    chainSet
    val response = TestPlatform.client.send(request(s"/etl/endpoint-stream/UD/$chainName").header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body.noSpaces)).build(), HttpResponse.BodyHandlers.ofString())
    assertEquals(response.statusCode, 200, response.body)
    // Each non-empty line of the reply is one JSON record. A line that is not JSON makes get
    // throw.
    response.body.linesIterator.filter(_.nonEmpty).map(l => parse(l).toOption.get).toList
  }

  /**
   * Reads the chunk collection of stored uploads directly, so the test can plant a chunk that no
   * upload lists.
   */
  lazy val chunks = RichMongoCollection(Elixir.get[MongoDB].database.getCollection("UploadDownloadChunk"))

  test("the upload steps read, store, list and clear uploads in a chain") {
    val text = "text to copy".getBytes("UTF-8")
    assertEquals(postForm("/upload/file", Map("name" -> "src.txt", "description" -> "", "category" -> "etl"), "src.txt" -> text).statusCode, 200)

    // UploadReaderField reads the upload the record names, Upload stores its bytes as a new upload
    val copied = run("copy", Json.obj("file" -> Json.fromString("src.txt"), "cat" -> Json.fromString("etl"), "filename" -> Json.fromString("copy.txt")))
    // The copy chain gives one record whose count is 1. The copy then downloads from etl-out,
    // under the filename the posted record gave, with the source's bytes.
    assertEquals(copied.map(_.hcursor.get[Long]("count")), List(Right(1L)))
    assert(getBytes("/download/file?name=copy.txt&category=etl-out&inline=false").body.sameElements(text))

    // UploadReader gives the bytes of the named upload
    val read = getBytes("/etl/endpoint-bytes/UD/read")
    assertEquals(read.statusCode, 200)
    assert(read.body.sameElements(text), new String(read.body, "UTF-8"))

    // UploadNames lists the uploads the user may read
    val names = run("names", Json.obj()).map(r => (r.hcursor.get[String]("category").toOption.get, r.hcursor.get[String]("name").toOption.get))
    assert(names.contains(("etl", "src.txt")) && names.contains(("etl-out", "copy.txt")), names)

    // ClearChunks removes the chunks no upload lists
    chunks.insertOneT(Document("_id" -> BsonString("orphan"), "bytes" -> BsonBinary(Array[Byte](1)))).runSyncUnsafe(30.seconds)
    // Given one record, the clear chain gives back one.
    assertEquals(run("clear", Json.obj("x" -> Json.fromInt(1))).size, 1)
    val left = chunks.findO().toListL.runSyncUnsafe(30.seconds).flatMap(_.get[BsonString]("_id").map(_.getValue))
    // The orphan chunk must be gone while other chunks remain, and src.txt must still download
    // whole. Together these show that clearing kept every chunk an upload lists.
    assert(!left.contains("orphan") && left.nonEmpty, left)
    assert(getBytes("/download/file?name=src.txt&category=etl&inline=false").body.sameElements(text))
  }
}
