package ambience.etl.s3

import java.net.URI
import java.nio.file.Files

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.EtlTestSupport._
import com.alvator.arch.Elixir
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.gaul.s3proxy.{AuthenticationType, S3Proxy}
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.mongodb.scala.bson.BsonInt64
import org.mongodb.scala.bson.collection.immutable.Document

/** An S3 server on loopback (S3Proxy over an in-memory store). */
class S3Test extends munit.FunSuite {
  override val munitTimeout = Duration(120, "s")

  val store = ContextBuilder.newBuilder("transient").build(classOf[BlobStoreContext]).getBlobStore
  val endpoint = s"http://127.0.0.1:${TestPlatform.freePort()}"
  val proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create(endpoint))
    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "test-access", "test-secret").build()
  val dir = Files.createTempDirectory("s3-files")

  override def beforeAll(): Unit = {
    proxy.start()
    while (!proxy.getState.equals("STARTED")) Thread.sleep(10)
    store.createContainerInLocation(null, "reports")
    System.setProperty("aws.endpointUrl", endpoint)
    System.setProperty("elixir.data.file.readable.0", dir.toString)
    ready
  }

  override def afterAll(): Unit = proxy.stop()

  test("a file named in a record is put into the bucket with the step's content type") {
    val file = dir.resolve("report.csv")
    Files.writeString(file, "a,b\n1,2\n")
    val settings = Json.obj("region" -> Json.fromString("us-east-1"), "access" -> Json.fromString("test-access"),
      "secret" -> Json.fromString("test-secret"), "bucket" -> Json.fromString("reports"), "path" -> Json.fromString("2026/report.csv"),
      "fileField" -> Json.fromString("file"), "mimeType" -> Json.fromString("text/plain"))
    val out = Elixir.get[ChainRunner].runChain(user, "s3", List(ChainStep(ChainStepType("s3.PutFile"), settings)),
      Observable(Document("file" -> file.toString), Document("file" -> "/etc/hostname")))
      .toListL.runSyncUnsafe(30.seconds)
    assertEquals(out.head.get[BsonInt64]("length"), Some(BsonInt64(8)))
    val blob = store.getBlob("reports", "2026/report.csv")
    assertEquals(new String(blob.getPayload.openStream.readAllBytes, "UTF-8"), "a,b\n1,2\n")
    assertEquals(blob.getMetadata.getContentMetadata.getContentType, "text/plain")
    // a file outside the readable folders is not sent
    assertEquals(out(1), Document("file" -> "/etc/hostname"))
  }
}
