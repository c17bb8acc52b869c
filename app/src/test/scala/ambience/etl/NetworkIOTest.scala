/*
 * Checks the rest and mail steps against real servers on the loopback. A JDK `HttpServer` on an
 * ephemeral port answers the rest calls. Sent mail goes to the test platform's own GreenMail over
 * SMTP, while IMAP reads go to a second GreenMail started here that serves IMAP on a free port as
 * the account "box". Both servers are lazy: `beforeAll` forces the IMAP server before the program
 * starts with settings that point at it, and the HTTP server starts on its first `url` call.
 * `afterAll` stops both.
 */
package ambience.etl

import java.net.InetSocketAddress

import ambience.TestPlatform
import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import com.sun.net.httpserver.HttpServer
import io.circe.Json
import jakarta.mail.Message
import jakarta.mail.internet.{InternetAddress, MimeMessage}
import org.mongodb.scala.bson.{BsonArray, BsonBinary, BsonBoolean, BsonDocument, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

import EtlTestSupport._
import IOTestSupport._

/** The rest steps against an HTTP server on the loopback, the mail steps against GreenMail (SMTP and IMAP). */
class NetworkIOTest extends munit.FunSuite {
  /**
   * The mail and HTTP round trips run through the whole program, so each test gets 180 seconds
   * instead of munit's default.
   */
  override val munitTimeout = scala.concurrent.duration.Duration(180, "s")

  /**
   * The port is picked up front because it must go into the settings before the program starts.
   */
  val imapPort: Int = TestPlatform.freePort()
  lazy val imap: GreenMail = {
    val g = new GreenMail(new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP))
    g.start()
    g
  }

  /** GET /hello answers JSON; POST /echo answers the body it got, with its content type; anything else is 404. */
  lazy val http: HttpServer = {
    // Port 0 lets the OS choose the port, and `url` reads the real one back. A backlog of 0 means
    // the system default.
    val s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/", exchange => {
      // The request body is read for every request, but only the echo route uses it.
      val body = exchange.getRequestBody.readAllBytes()
      val (code, bytes, contentType) = (exchange.getRequestMethod, exchange.getRequestURI.getPath) match {
        case ("GET", "/hello") => (200, """{"hi":1}""".getBytes("UTF-8"), "application/json")
        // Echoes with status 201 and the Content-Type the client sent, so the test can check how
        // the step set the type from the record.
        case ("POST", "/echo") => (201, body, exchange.getRequestHeaders.getFirst("Content-Type"))
        case _                 => (404, "nothing here".getBytes("UTF-8"), "text/plain")
      }
      exchange.getResponseHeaders.add("Content-Type", contentType)
      // The token header is returned only when the request carried it, which lets the test see
      // that configured request headers reach the server.
      Option(exchange.getRequestHeaders.getFirst("X-Token")).foreach(exchange.getResponseHeaders.add("X-Token", _))
      // The exact byte count is sent as the content length before the body is written.
      exchange.sendResponseHeaders(code, bytes.length.toLong)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    s.start()
    s
  }
  def url(path: String): String = s"http://127.0.0.1:${http.getAddress.getPort}$path"

  override def beforeAll(): Unit = {
    // Forces the lazy IMAP server to start so it is listening before the program starts with the
    // "box" account settings.
    imap
    start(Map(
      "elixir.imap.box.host"     -> "127.0.0.1",
      "elixir.imap.box.port"     -> imapPort.toString,
      "elixir.imap.box.username" -> "box",
      "elixir.imap.box.password" -> "secret",
      "elixir.imap.box.ssl"      -> "false"))
  }

  override def afterAll(): Unit = {
    // Stops without waiting. If no test used `http`, referencing it here creates and starts the
    // server first.
    http.stop(0)
    imap.stop()
  }

  def string(doc: Document, field: String): String = doc.get[BsonString](field).map(_.getValue).getOrElse("")
  def text(doc: Document, field: String): String = doc.get[BsonBinary](field).map(b => new String(b.getData, "UTF-8")).getOrElse("")

  test("rest: GET and POST against an HTTP server, the answer's body, status and headers in the record") {
    val header = Json.arr(obj("name" -> str("X-Token"), "value" -> str("t1")))
    // `includeResponseHeaders` set to "Map" makes the step put the response headers in a `headers`
    // document.
    val got = run("rest.Get" -> obj("url" -> str(url("/hello")), "headers" -> header, "includeResponseHeaders" -> str("Map")))(
      Document("n" -> 1)).head
    assertEquals((got.get[BsonBoolean]("success").map(_.getValue), got.get[BsonInt32]("statusCode").map(_.getValue)), (Some(true), Some(200)))
    assertEquals((text(got, "bytes"), string(got, "mimeType")), ("""{"hi":1}""", "application/json"))
    val headers = got.get[BsonDocument]("headers").get
    // Header name case can differ between server and client, so the key is looked up ignoring
    // case.
    assertEquals(headers.keySet.asScala.find(_.equalsIgnoreCase("X-Token")).map(headers.getString(_).getValue), Some("t1"))

    // The body comes from the record's `body` field and is sent with the record's `mimeType`. The
    // echo route returns both, with status 201.
    val posted = run("rest.Post" -> obj("url" -> str(url("/echo")), "bodyField" -> str("body")))(
      Document("body" -> "ping", "mimeType" -> "text/plain")).head
    assertEquals((posted.get[BsonInt32]("statusCode").map(_.getValue), text(posted, "bytes"), string(posted, "mimeType")),
      (Some(201), "ping", "text/plain"))

    // A 404 does not throw: the record gets `success` false, the status code, and the response
    // body under `error`.
    val missing = run("rest.Get" -> obj("url" -> str(url("/missing"))))(Document("n" -> 1)).head
    assertEquals((missing.get[BsonBoolean]("success").map(_.getValue), missing.get[BsonInt32]("statusCode").map(_.getValue),
      text(missing, "error")), (Some(false), Some(404), "nothing here"))
  }

  test("mail: sent with an attachment over SMTP, IMAP folders listed and mail read") {
    // Sends the HTML message with one attachment. The output record repeats the recipient and
    // subject.
    val sent = run("mail.SendMail" -> obj("to" -> str("someone@127.0.0.1"), "subject" -> str("Report")))(
      Document("message" -> "<p>Hello</p>", "attachments" -> BsonArray(BsonDocument("filename" -> "a.txt",
        "bytes" -> BsonBinary("att".getBytes("UTF-8")), "mimeType" -> "text/plain"))))
    assertEquals(sent.map(d => (string(d, "to"), string(d, "subject"))), List(("someone@127.0.0.1", "Report")))
    // Filtered by subject because the platform's mail server may also hold messages from other
    // tests.
    val received = TestPlatform.greenMail.getReceivedMessages.toList.filter(_.getSubject == "Report")
    assertEquals(received.flatMap(_.getAllRecipients.toList.map(_.toString)), List("someone@127.0.0.1"))

    // Creates the mailbox that the "box" account logs into, with the same password as in the
    // settings.
    val user = imap.setUser("box@127.0.0.1", "box", "secret")
    val msg  = new MimeMessage(imap.getImap.createSession())
    msg.setFrom(new InternetAddress("sender@127.0.0.1"))
    msg.setRecipient(Message.RecipientType.TO, new InternetAddress("box@127.0.0.1"))
    msg.setSubject("Inbound")
    msg.setText("the text")
    // Delivered straight into the INBOX, without going through SMTP.
    user.deliver(msg)

    // One record per folder, each with its message count; only INBOX exists, holding the one
    // delivered mail.
    val folders = run("mail.IMAPFolderList" -> obj("account" -> str("box")))(Document("n" -> 1))
    assertEquals(folders.map(d => (string(d, "folder"), d.get[BsonInt32]("count").map(_.getValue))), List(("INBOX", Some(1))))

    // An empty `startField` and a limit of 10 read the folder's messages. Each mail's parts come
    // back in a `content` array.
    val mails = run("mail.IMAPReadFolder" -> obj("account" -> str("box"), "folder" -> str("INBOX"), "startField" -> str(""),
      "limit" -> Json.fromInt(10)))(Document("n" -> 1))
    assertEquals(mails.map(d => (string(d, "from"), string(d, "subject"))), List(("sender@127.0.0.1", "Inbound")))
    val content = mails.head.get[BsonArray]("content").get.getValues.asScala.map(_.asDocument).toList
    // The text is trimmed because the stored part may carry trailing line breaks.
    assertEquals(content.map(_.getString("text").getValue.trim), List("the text"))
    // An account with no settings produces no records at all, rather than an error record.
    assertEquals(run("mail.IMAPReadFolder" -> obj("account" -> str("nobody"), "folder" -> str("INBOX"), "startField" -> str(""),
      "limit" -> Json.fromInt(10)))(Document("n" -> 1)), Nil)
  }
}
