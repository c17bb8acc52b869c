/*
 * Starts the real program once per test JVM, in-process, with TestModule mounted. First use of
 * started brings up a MongoServer with StandInBackend and an SMTP server on loopback ports, sets
 * properties as system properties, calls Main.start and serves its handler with Netty. The get and
 * postFile helpers each force started first, so a test can begin with any of them.
 */
package ambience

import java.net.{ServerSocket, Socket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path, Paths}

import scala.util.Try

import ambience.module.{Module, ProjectConfig}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import com.alvator.gravity.netty4.NettyServer
import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import de.bwaldvogel.mongo.MongoServer
import monix.eval.Task
import stubs.mongodb.StandInBackend

/** A module of the tests, mounted by Main like any other. */
class TestModule(projectConfig: ProjectConfig) extends Module {
  /**
   * Main mounts the module under this id, so its routes answer at /test-module/.
   */
  val id   = "test-module"
  val name = "Test Module"
  val url  = ""
  lazy val route: Handler = GravitySystem.fromRoutes(List(
    GravityRoute.path(GET, "hello", _ => Task.now(GravityResponse.text("hello"))),
    GravityRoute.path(GET, "page.html", _ => Task.now(GravityResponse.html("<html></html>"))),
    GravityRoute.path(GET, "data.json", _ => Task.now(GravityResponse.json("{}"))),
    GravityRoute.path(POST, "upload", OkHandler),
    GravityRoute.path(GET, "private", ambience.module.RouteHelper.withModUser(id)(user => _ => Task.now(GravityResponse.text(user.name))))
  ))
}

/**
 * The real program started once per test run, in-process, against a MongoDB stand-in and an SMTP
 * server, both on loopback.
 */
object TestPlatform {
  /** The SHA-256 of the bytes "test-virus", the configured test virus. */
  val TestVirus = "test-virus"
  /**
   * Passed to the program as ambience.anti-virus.test-virus-sha256, alongside developer-mode.
   */
  val TestVirusSHA256 = "1e285b14a8b1a46a2c7fc85acc1a5bc2f9b2213a2586df89b55aae277a296181"

  /** The checkout's `app/src/main` (the web files in `web/`, `bin/run-tesseract`), found from the working directory up. */
  lazy val sourceMain: Path = Iterator.iterate(Paths.get("").toAbsolutePath)(_.getParent).takeWhile(_ != null)
    .map(_.resolve("app/src/main")).find(Files.isDirectory(_)).get

  /**
   * Binding port 0 makes the system pick a free port, which is read and then released for the
   * servers to bind.
   */
  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  /**
   * Lazy, so each port is picked once on first use and then shared by the servers, the properties
   * and the URLs.
   */
  lazy val mongoPort: Int = freePort()
  lazy val smtpPort: Int  = freePort()
  lazy val httpPort: Int  = freePort()

  lazy val mongoServer: MongoServer = {
    val s = new MongoServer(new StandInBackend())
    s.bind("127.0.0.1", mongoPort)
    s
  }

  lazy val greenMail: GreenMail = {
    val g = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
    g.start()
    g
  }

  /** The settings the tests give the program, as -D options. */
  lazy val properties: Map[String, String] = Map(
    "ambience.bindAddress"                   -> "127.0.0.1",
    "ambience.bindPort"                      -> httpPort.toString,
    "ambience.web.url"                       -> s"http://127.0.0.1:$httpPort",
    "ambience.web.root"                      -> Files.createTempDirectory("web").toString,
    "elixir.mongo.connectionString"          -> s"mongodb://127.0.0.1:$mongoPort",
    "elixir.logging.mongo-appender.enabled"  -> "false",
    "elixir.mail.default.port"               -> smtpPort.toString,
    "ambience.anti-virus.developer-mode"     -> "true",
    "ambience.anti-virus.test-virus-sha256"  -> TestVirusSHA256,
    "ambience.collection-cleaner.collections.0" -> "CleanMe"
  )

  /**
   * Being a lazy val, this block runs once per JVM; the properties are set before Main.start so
   * that the program's configuration can see them.
   */
  lazy val started: Unit = {
    mongoServer
    greenMail
    properties.foreach { case (k, v) => System.setProperty(k, v) }
    val handler = Main.start(List(classOf[TestModule]))
    // A daemon thread, so the Netty server does not keep the JVM alive after the tests.
    val t = new Thread(() => NettyServer.run(handler), "netty")
    t.setDaemon(true)
    t.start()
    // Retries a connection every 100 ms for up to 30 seconds; when the deadline passes the block
    // just returns, and the requests that follow fail.
    val deadline = System.currentTimeMillis + 30000
    while (!Try(new Socket("127.0.0.1", httpPort).close()).isSuccess && System.currentTimeMillis < deadline)
      Thread.sleep(100)
  }

  lazy val client: HttpClient = HttpClient.newHttpClient()

  /**
   * Extra headers are added to the request in the order given.
   */
  def get(path: String, headers: (String, String)*): HttpResponse[String] = {
    started
    val b = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$httpPort$path")).GET()
    headers.foreach { case (k, v) => b.header(k, v) }
    client.send(b.build(), HttpResponse.BodyHandlers.ofString())
  }

  /** Posts one file as multipart/form-data. */
  def postFile(path: String, filename: String, bytes: Array[Byte]): HttpResponse[String] = {
    started
    val boundary = "----test-boundary"
    val body =
      // One part named file; with empty bytes the part still ends in CRLF before the closing
      // boundary.
      s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\n" +
        "Content-Type: application/octet-stream\r\n\r\n"
    val all = body.getBytes("UTF-8") ++ bytes ++ s"\r\n--$boundary--\r\n".getBytes("UTF-8")
    val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$httpPort$path"))
      .header("Content-Type", s"multipart/form-data; boundary=$boundary")
      .POST(HttpRequest.BodyPublishers.ofByteArray(all))
      .build()
    client.send(request, HttpResponse.BodyHandlers.ofString())
  }
}
