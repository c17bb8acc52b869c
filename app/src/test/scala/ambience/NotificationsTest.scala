/*
 * Sends notifications through the running program and checks both channels: the messages inbox and
 * the SMTP server.
 */
package ambience

import scala.concurrent.duration._

import ambience.api.{Messages, Notifications}
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import monix.execution.Scheduler.Implicits.global

import TestPlatform._

class NotificationsTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  test("a notification goes out as a message and as an email") {
    started
    val user = User("u1", "alice", "alice@example.test", Set.empty, Set.empty, enabled = true)
    // A successful send gives Right(()).
    val reply = Notifications.notify(user, Notifications.Info, Notifications.Source("reports"),
      Notifications.SimpleMessage("Report Ready", "<p>done</p>")).runSyncUnsafe(30.seconds)
    assertEquals(reply, Right(()))

    // the messages module (ambience.messages) keeps it in alice's inbox
    val unread = Elixir.get[Messages].unread(user, 10).runSyncUnsafe(10.seconds)
    assertEquals(unread.map(_.subject), List("Report Ready"))

    // Waits up to 10,000 ms for at least one mail to arrive.
    assert(greenMail.waitForIncomingEmail(10000, 1))
    val mail = greenMail.getReceivedMessages.find(_.getSubject == "Report Ready").get
    assertEquals(mail.getAllRecipients.map(_.toString).toList, List("alice@example.test"))
  }

  test("an email notification that the mail server does not take gives the failure back") {
    started
    // no SMTP server listens on this port
    val unreachable = new com.alvator.mail.ElxMail(com.typesafe.config.ConfigFactory.parseString(s"elixir.mail.default.port = ${freePort()}")
      .withFallback(Elixir.get[com.typesafe.config.Config]))
    // The anonymous subclass replaces the lazy mailSender before first use, so this email
    // implementation sends only through the unreachable server.
    val email = new _root_.ambience.notify.EmailImplementation(Notifications.NotificationsConfig("email", com.typesafe.config.ConfigFactory.empty)) {
      override lazy val mailSender: com.alvator.mail.MailSender = unreachable
    }
    val user = User("u2", "bob", "bob@example.test", Set.empty, Set.empty, enabled = true)
    val message = Notifications.SimpleMessage("Report Lost", "<p>lost</p>")
    // Both the single and the bulk send must report the failure as a Left.
    assert(email.notify(user, Notifications.Info, Notifications.Source("reports"), message).runSyncUnsafe(30.seconds).isLeft)
    assert(email.notifyAll(Set(user), Notifications.Info, Notifications.Source("reports"), message).runSyncUnsafe(30.seconds).isLeft)
  }
}
