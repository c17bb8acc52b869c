/*
 * Runs a binary store location of the Blob class against a local Azurite blob server. The server
 * is started on a free port before all tests and destroyed after them. Set-up creates the "files"
 * container, writes the "azurite" system into JVM properties and only then starts the program, so
 * the location's systemReference can find its settings. Each test builds its location through
 * BinaryStoreAPI.build from a small config, and is skipped by assume when azurite-blob is not
 * installed.
 */
package ambience.azure

import java.net.{ServerSocket, Socket}

import scala.concurrent.duration._
import scala.util.Try

import ambience.TestPlatform
import ambience.api.BinaryStore.{Content, ContentId, LocationId, MaxSizeException}
import ambience.framework.BinaryStoreAPI
import ambience.framework.BinaryStoreAPI.BSConfig
import com.alvator.arch.{DataBytes, FullDataBytes}
import com.azure.core.http.jdk.httpclient.JdkHttpClientBuilder
import com.azure.storage.blob.BlobServiceClientBuilder
import com.typesafe.config.ConfigFactory
import io.circe.Json
import monix.execution.Scheduler.Implicits.global

/**
 * An Azure Blob binary store location against Azurite (npm `azurite`, run as `azurite-blob` on
 * 127.0.0.1 with its well-known development account), built as the binary store builds locations, in the
 * running program.
 */
class BlobBinaryStoreLocationTest extends munit.FunSuite {
  // Azurite's published development account
  val Account = "devstoreaccount1"
  val Key     = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=="

  /**
   * Binds port 0 so the OS picks a free port, reads it, then closes the socket. Being lazy, the
   * same port goes into both the connection string and Azurite's command line.
   */
  lazy val port: Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  lazy val connectionString = s"DefaultEndpointsProtocol=http;AccountName=$Account;AccountKey=$Key;BlobEndpoint=http://127.0.0.1:$port/$Account;"

  /**
   * Stays None when Azurite is not found, which makes each test's assume skip it and afterAll do
   * nothing.
   */
  var azurite: Option[Process] = None

  override def beforeAll(): Unit = {
    // Azurite counts as installed only if "--version" starts and exits with 0. Any exception while
    // starting it gives false.
    val found = Try(new ProcessBuilder("azurite-blob", "--version").start().waitFor() == 0).getOrElse(false)
    if (found) {
      azurite = Some(new ProcessBuilder("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", port.toString,
        "--inMemoryPersistence", "--skipApiVersionCheck", "--silent").redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start())
      // Polls every 100 ms until a socket connects to the port, for at most 30 seconds. After that
      // the set-up goes on even if Azurite is not yet up.
      val deadline = System.currentTimeMillis + 30000
      while (!Try(new Socket("127.0.0.1", port).close()).isSuccess && System.currentTimeMillis < deadline) Thread.sleep(100)
      // Creates the "files" container that the system's settings name.
      new BlobServiceClientBuilder().httpClient(new JdkHttpClientBuilder().build()).connectionString(connectionString)
        .buildClient().createBlobContainer("files")
      // the system, in the program's settings (a test class has a JVM of its own)
      Map("connection-string" -> connectionString, "container" -> "files", "path" -> "store")
        .foreach { case (k, v) => System.setProperty(s"ambience.etl.azure.systems.azurite.$k", v) }
      // Started after the properties are set, so the program's settings include the "azurite"
      // system.
      TestPlatform.started
    }
  }

  override def afterAll(): Unit = azurite.foreach(_.destroy())

  /**
   * Builds the location the way the store does. systemReference selects the system, subPath is
   * docs, and maxSize takes values such as "1k" or "4b". .get throws if the build fails.
   */
  def location(systemReference: String, maxSize: String = "1k") =
    BinaryStoreAPI.build(BSConfig(LocationId("azure"), ConfigFactory.parseString(
      s"""class = "ambience.azure.BlobBinaryStoreLocation", systemReference = $systemReference, subPath = docs, maxSize = $maxSize"""))).get

  test("a file is added with its metadata, listed, read back and removed") {
    assume(azurite.nonEmpty, "azurite-blob (npm azurite) is not installed")
    val store = location("azurite")
    val id = store.add(Content(FullDataBytes("hello".getBytes("UTF-8")), Json.obj("mimeType" -> Json.fromString("text/plain"))))
      .runSyncUnsafe(30.seconds)
    // Azurite keeps blobs in memory, so the new id is the only one listed.
    assertEquals(store.all.toListL.runSyncUnsafe(30.seconds), List(id))
    val content = store.get(id).runSyncUnsafe(30.seconds).getOrElse(fail("not found"))
    assertEquals(new String(DataBytes.toFullT(content.bytes).runSyncUnsafe(10.seconds).bytes, "UTF-8"), "hello")
    assertEquals(store.getMetadata(id).runSyncUnsafe(30.seconds), Some(content.metadata))
    store.remove(id).runSyncUnsafe(30.seconds)
    assertEquals(store.get(id).runSyncUnsafe(30.seconds), None)
    assertEquals(store.all.toListL.runSyncUnsafe(30.seconds), Nil)
  }

  test("content over maxSize is refused and nothing is stored; an unknown system fails add and finds nothing") {
    assume(azurite.nonEmpty, "azurite-blob (npm azurite) is not installed")
    // "hello" is 5 bytes, one over the 4-byte limit.
    val small = location("azurite", "4b")
    val refused = small.add(Content(FullDataBytes("hello".getBytes("UTF-8")), Json.obj())).attempt.runSyncUnsafe(30.seconds)
    assert(refused.left.exists(_.isInstanceOf[MaxSizeException]), refused)
    // The refused content leaves no blob behind.
    assertEquals(small.all.toListL.runSyncUnsafe(30.seconds), Nil)
    val unknown = location("nowhere")
    // With no such system, add fails and get finds nothing rather than throwing.
    assert(unknown.add(Content(FullDataBytes(Array[Byte](1)), Json.obj())).attempt.runSyncUnsafe(30.seconds).isLeft)
    assertEquals(unknown.get(ContentId("x")).runSyncUnsafe(30.seconds), None)
  }
}
