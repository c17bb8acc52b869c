/*
 * Runs SendTestMail in a child JVM and checks that its mail reaches the test SMTP server.
 */
package ambience

import scala.jdk.CollectionConverters._

import TestPlatform._

class SendTestMailTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  test("SendTestMail <to-email> sends its mail through the configured SMTP server") {
    // Starts the SMTP server before the child process connects to it.
    greenMail
    // SendTestMail ends the JVM, so it runs in its own
    val java = s"${System.getProperty("java.home")}/bin/java"
    // The child gets this JVM's class path and the SMTP port as a -D option.
    val command = List(java, "-cp", System.getProperty("java.class.path"),
      s"-Delixir.mail.default.port=$smtpPort", "ambience.mail.SendTestMail", "bob@example.test")
    val process = new ProcessBuilder(command.asJava).redirectErrorStream(true).start()
    // Reads all output before waitFor, so the child never blocks on a full pipe.
    val output = new String(process.getInputStream.readAllBytes(), "UTF-8")
    assertEquals(process.waitFor(), 0, output)
    assert(output.contains("Mail sent"), output)

    val mail = greenMail.getReceivedMessages.find(_.getAllRecipients.exists(_.toString == "bob@example.test"))
    assertEquals(mail.map(_.getSubject), Some("This is an Elixir Ambience test mail"))
  }
}
