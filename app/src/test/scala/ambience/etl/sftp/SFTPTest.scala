package ambience.etl.sftp

import java.nio.file.{Files, Path}
import java.util.Base64

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import ambience.TestPlatform
import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.EtlTestSupport._
import com.alvator.arch.Elixir
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.mongodb.scala.bson.{BsonArray, BsonBinary, BsonBoolean, BsonInt64}
import org.mongodb.scala.bson.collection.immutable.Document

/** Two SFTP servers on loopback; the second's host key is not the one pinned for it. */
class SFTPTest extends munit.FunSuite {
  override val munitTimeout = Duration(120, "s")

  val root: Path = Files.createTempDirectory("sftp")

  def server(): (SshServer, java.security.PublicKey) = {
    val sshd = SshServer.setUpDefaultServer()
    sshd.setHost("127.0.0.1")
    sshd.setPort(TestPlatform.freePort())
    val keys = new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("sshd").resolve("hostkey.ser"))
    keys.setAlgorithm("RSA")
    sshd.setKeyPairProvider(keys)
    sshd.setPasswordAuthenticator((user, password, _) => user == "tester" && password == "pw")
    sshd.setSubsystemFactories(List(new SftpSubsystemFactory()).asJava)
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(root))
    sshd.start()
    (sshd, keys.loadKeys(null).iterator.next.getPublic)
  }

  lazy val (good, goodKey) = server()
  lazy val (other, _)      = server()

  override def beforeAll(): Unit = {
    def pin(name: String, port: Int): Unit = {
      System.setProperty(s"ambience.etl.sftp.hosts.$name.host", "127.0.0.1")
      System.setProperty(s"ambience.etl.sftp.hosts.$name.port", port.toString)
      System.setProperty(s"ambience.etl.sftp.hosts.$name.algorithm", goodKey.getAlgorithm)
      System.setProperty(s"ambience.etl.sftp.hosts.$name.format", goodKey.getFormat)
      System.setProperty(s"ambience.etl.sftp.hosts.$name.fingerprint", Base64.getEncoder.encodeToString(goodKey.getEncoded))
    }
    pin("good", good.getPort)
    pin("other", other.getPort) // the key of the first server, not this one's
    System.setProperty("ambience.etl.sftp.users.tester.name", "tester")
    System.setProperty("ambience.etl.sftp.users.tester.password", "pw")
    ready
  }

  override def afterAll(): Unit = { good.stop(true); other.stop(true) }

  def run(stepType: String, settings: Json, input: Document*): List[Document] =
    Elixir.get[ChainRunner].runChain(user, stepType, List(ChainStep(ChainStepType(stepType), settings)), Observable.fromIterable(input))
      .toListL.runSyncUnsafe(30.seconds)

  def conn(port: Int, more: (String, Json)*): Json =
    Json.fromFields(List("host" -> Json.fromString("127.0.0.1"), "port" -> Json.fromInt(port), "user" -> Json.fromString("tester")) ++ more)

  val path = "pathField" -> Json.fromString("path")

  test("directories made, files written from parts and from a field, listed and read") {
    run("sftp.SFTPMkdirs", conn(good.getPort, path), Document("path" -> "/in/sub"))
    assert(Files.isDirectory(root.resolve("in/sub")))

    val summary = run("sftp.SFTPWriter", conn(good.getPort, "dir" -> Json.fromString("/in/sub"), "filename" -> Json.fromString("a.txt")),
      Document("bytes" -> BsonBinary("hello ".getBytes)), Document("bytes" -> BsonBinary("sftp".getBytes)))
    assertEquals(summary.head.get[BsonInt64]("length"), Some(BsonInt64(10)))
    assertEquals(Files.readString(root.resolve("in/sub/a.txt")), "hello sftp")

    val field = run("sftp.SFTPWriterField", conn(good.getPort, path), Document("path" -> "/in/sub/b.txt", "bytes" -> BsonBinary("b".getBytes)))
    assertEquals(field.head.get[BsonBoolean]("sftpTransfer"), Some(BsonBoolean(true)))
    assertEquals(Files.readString(root.resolve("in/sub/b.txt")), "b")

    val listed = run("sftp.SFTPList", conn(good.getPort, path), Document("path" -> "/in/sub")).head
    val names = listed.get[BsonArray]("sftpList").get.getValues.asScala.map(_.asDocument.getString("path").getValue).toSet
    assertEquals(names, Set("/in/sub/a.txt", "/in/sub/b.txt"))

    val read = run("sftp.SFTPReader", conn(good.getPort, path), Document("path" -> "/in/sub/a.txt")).head
    assertEquals(read.get[BsonBinary]("bytes").map(b => new String(b.getData)), Some("hello sftp"))
  }

  test("a server whose host key is not the pinned one is refused") {
    val listed = run("sftp.SFTPList", conn(other.getPort, path), Document("path" -> "/")).head
    assertEquals(listed.get[BsonArray]("sftpList"), Some(BsonArray()))
    val read = run("sftp.SFTPReader", conn(other.getPort, path), Document("path" -> "/in/sub/a.txt")).head
    assertEquals(read.get[BsonBoolean]("sftpTransfer"), Some(BsonBoolean(false)))
  }
}
