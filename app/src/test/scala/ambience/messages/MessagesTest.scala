/*
 * Starts the program with the messages module and its page templates, signed in with the messages
 * privileges. The test exercises the module over HTTP and through the chain runner, with the user
 * always writing to themselves so one account is both sender and recipient. send builds the
 * multipart compose body by hand; field and unreadCount read JSON answers. All tests share one
 * platform and one mailbox. They therefore find their message by subject and compare unread counts
 * to a value read before sending, never to fixed numbers.
 */
package ambience.messages

import java.net.http.HttpRequest

import scala.concurrent.duration._

import ambience.{SignedInPlatform, TestPlatform}
import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import com.alvator.arch.Elixir
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/** The messages module in the running program, used over HTTP by a signed-in user who writes to themselves. */
class MessagesTest extends munit.FunSuite {
  // the page templates (messages/_index.html ...) as the web root
  val webRoot = TestPlatform.sourceMain.resolve("web")

  val platform = new SignedInPlatform(List(classOf[MessagesModule]), List("mod-messages", "mod-messages-send", "mod-messages-delete"),
    Map("ambience.web.root" -> webRoot.toString))
  import platform._

  /** Posts the compose form as the browser does: recipients, subject, text and optional files. */
  def send(subject: String, files: (String, String)*) = {
    // Each part starts with "--" and this boundary, and the body ends with the boundary followed
    // by "--". The Content-Type header must name the same boundary.
    val b      = "----msg-test-boundary"
    val fields = List("to" -> user.id, "subject" -> subject, "message" -> s"$subject body")
    // Each (filename, content) pair becomes a part named file with a filename and a text/plain
    // type, which is how an attachment differs from the plain fields.
    val body = fields.map { case (k, v) => s"--$b\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n" }.mkString +
      files.map { case (n, c) => s"--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$n\"\r\nContent-Type: text/plain\r\n\r\n$c\r\n" }.mkString +
      s"--$b--\r\n"
    platform.send(request("/messages/send").header("Content-Type", s"multipart/form-data; boundary=$b")
      .POST(HttpRequest.BodyPublishers.ofByteArray(body.getBytes("UTF-8"))))
  }

  /**
   * A missing or non-string key yields "", so a find on subject skips such entries instead of
   * failing.
   */
  def field(j: Json, key: String): String = j.hcursor.downField(key).as[String].getOrElse("")

  /**
   * Fails through get if the answer has no numeric count.
   */
  def unreadCount: Long = json(get("/messages/inbox/data/unread-count")).hcursor.downField("count").as[Long].toOption.get

  test("the messages page and the compose page open with their launchers") {
    val page = get("/messages/index.html")
    assertEquals(page.statusCode, 200, page.body)
    assert(page.body.contains("elx-launcher.js"), page.body)
    assertEquals(get("/messages/message-compose/new/index.html").statusCode, 200)
    // The compose launcher for the "new" path must start the frame with that same word.
    assert(get("/messages/message-compose/new/elx-launcher.js").body.contains("ComposeMessageFrame.init(\"new\")"))
  }

  test("a sent message is listed among the sender's sent messages, and its attachment downloads") {
    assertEquals(send("With attachment", "note.txt" -> "attached text").statusCode, 200)
    val sent = json(get("/messages/msgs/data/all")).asArray.get.find(field(_, "subject") == "With attachment").get
    // toNames holds the recipient's display name, here the sender's own UserName.
    assertEquals(sent.hcursor.downField("toNames").as[List[String]].toOption, Some(List(UserName)))
    val att = sent.hcursor.downField("attachments").downArray
    assertEquals(field(att.focus.get, "name"), "note.txt")
    // The attachment is addressed by message id and attachment id; inline=false asks for it as a
    // download rather than inline.
    val download = get(s"/messages/attachment/${field(sent, "_id")}/${field(att.focus.get, "id")}?inline=false")
    assertEquals(download.statusCode, 200)
    assertEquals(download.body, "attached text")
  }

  test("the recipient's inbox holds the message unread until it is marked read") {
    val before = unreadCount
    assertEquals(send("To the inbox").statusCode, 200)
    val entry = json(get("/messages/inbox/data/unread")).asArray.get.find(field(_, "subject") == "To the inbox").get
    assertEquals(field(entry, "fromName"), UserName)
    // One send to oneself raises the unread count by exactly one; marking that message read brings
    // it back to the earlier value.
    assertEquals(unreadCount, before + 1)
    assertEquals(platform.send(request(s"/messages/inbox-mark-read/${field(entry, "_id")}").POST(HttpRequest.BodyPublishers.noBody())).statusCode, 200)
    assertEquals(unreadCount, before)
  }

  test("a chain's SendMessage step fills the subject from the record, and LoadMessages reads it from the inbox") {
    // Runs a one-step chain as the signed-in user over a single input record and collects every
    // record the step emits.
    def run(stepType: String, json: Json, input: Document) =
      Elixir.get[ChainRunner].runChain(user, stepType, List(ChainStep(ChainStepType(stepType), json)), Observable(input))
        .toListL.runSyncUnsafe(60.seconds)
    // The subject is a plain string, so ${order} reaches the step unexpanded; the step fills it
    // from the input record, giving "Order 42".
    val step = Json.obj("to" -> Json.arr(Json.fromString(user.id)), "subject" -> Json.fromString("Order ${order}"),
      "body" -> Json.fromString("shipped"))
    run("messages.SendMessage", step, Document("order" -> BsonString("42")))
    // LoadMessages reads the whole inbox, so the result is narrowed to this test's subject before
    // comparing.
    val loaded = run("messages.LoadMessages", Json.obj(), Document()).filter(_.get[BsonString]("subject").map(_.getValue).contains("Order 42"))
    assertEquals(loaded.flatMap(_.get[BsonString]("fromName").map(_.getValue)), List(UserName))
  }

  test("a chain's SendMessageField step that includes the current user in To reaches that user's inbox") {
    def run(stepType: String, json: Json, input: Document) =
      Elixir.get[ChainRunner].runChain(user, stepType, List(ChainStep(ChainStepType(stepType), json)), Observable(input))
        .toListL.runSyncUnsafe(60.seconds)
    // Instead of a to list, include "To" names the recipients field, and ${invoice} = "7" makes
    // the subject "Invoice 7".
    val step = Json.obj("include" -> Json.fromString("To"), "subject" -> Json.fromString("Invoice ${invoice}"),
      "body" -> Json.fromString("due"))
    run("messages.SendMessageField", step, Document("invoice" -> BsonString("7")))
    val loaded = run("messages.LoadMessages", Json.obj(), Document()).filter(_.get[BsonString]("subject").map(_.getValue).contains("Invoice 7"))
    assertEquals(loaded.flatMap(_.get[BsonString]("fromName").map(_.getValue)), List(UserName))
  }
}
