package ambience

import java.util.concurrent.ConcurrentLinkedQueue

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import ambience.api.{Messages, Messages2, Notifications}
import ambience.arch.{TELMU, TRUnit}
import ambience.module.Module
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import monix.execution.Scheduler.Implicits.global

import TestPlatform._

class NotificationsTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  /** Where the messages part would deliver internal messages. */
  object Inbox extends Messages2 {
    val sent = new ConcurrentLinkedQueue[(String, Messages.Message2)]()
    def send(user: User, message: Messages.Message2): TELMU = { sent.add(user.name -> message); TRUnit }
    def send(module: Module, message: Messages.Message2): TELMU = { sent.add(module.id -> message); TRUnit }
  }

  test("a notification goes out as a message and as an email") {
    started
    Elixir.registerInstance[Messages2](Inbox)
    val user = User("u1", "alice", "alice@example.test", Set.empty, Set.empty, enabled = true)
    val reply = Notifications.notify(user, Notifications.Info, Notifications.Source("reports"),
      Notifications.SimpleMessage("Report Ready", "<p>done</p>")).runSyncUnsafe(30.seconds)
    assertEquals(reply, Right(()))

    val (from, message) = Inbox.sent.asScala.head
    assertEquals(from, "reports")
    assertEquals(message.to.map(_.name), Set("alice"))
    assertEquals(message.subject, "Report Ready")

    assert(greenMail.waitForIncomingEmail(10000, 1))
    val mail = greenMail.getReceivedMessages.find(_.getSubject == "Report Ready").get
    assertEquals(mail.getAllRecipients.map(_.toString).toList, List("alice@example.test"))
  }
}
