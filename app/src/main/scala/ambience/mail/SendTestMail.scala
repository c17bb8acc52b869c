/*
 * Command-line entry point that sends a test mail with an empty body to the address in its first
 * argument, then exits with status 0 on success or -1 on failure. It loads the config and
 * registers Config, SystemConfig and the MailSender binding before looking up the sender, and that
 * order must hold. A failure, whether returned as a non-None LogMessage or thrown, goes through
 * outputErrorMsg, which prints the SMTP config block in use.
 */
package ambience
package mail

import com.typesafe.config.{Config, ConfigRenderOptions}
import com.alvator.arch.{CustomSysConfig, Elixir, LogMessage, SystemConfig}
import com.alvator.mail.MailAPI.Mail
import com.alvator.mail.{ElxMail, MailSender}
import module.ConfigLoader
import util.ExceptionUtil

/*
## SendTestMail: sends a test mail to the address given as the first argument
## The "smtp" setting under elixir.mail names the config block that is used to send it
## run the program as
sbt "runMain ambience.mail.SendTestMail <to-email>"
*/

object SendTestMail {
  def main(args: Array[String]): Unit = {
    // With no arguments it prints usage and exits with -1 before any config is loaded.
    if (args.isEmpty) {
      println("Expected: send-test-email <to@example.com>")
      System.exit(-1)
    } else {
      val config: Config = ConfigLoader.config();
      Elixir.registerInstance[Config](config)
      Elixir.registerInstance[SystemConfig](CustomSysConfig(config))
      Elixir.register[MailSender, ElxMail]
      val toEmail = args(0);
      println("Sending test mail to " + toEmail)
      val mail: Mail = Mail(List(toEmail), subject = "This is an Elixir Ambience test mail", content = "")
      // Both failure paths set this to -1, and the finally block exits with it.
      var status = 0
      try {
        Elixir.get[MailSender].send(mail) match {
          // LogMessage.None means success, and any other value is treated as an error carrying
          // msg.
          case LogMessage.None => println("Mail sent")
          case error => {
            status = -1
            outputErrorMsg(toEmail, error.msg, config)
          }
        }
      } catch {
        case error: Exception => {
          status = -1
          outputErrorMsg(toEmail, ExceptionUtil.getMessage(error), config)
        }
      } finally {
        System.exit(status)
      }

    }

  }
  /**
   * The smtp key names a sibling block. For example, smtp = "gmail" selects elixir.mail.gmail,
   * which is printed resolved and without comments.
   */
  def outputErrorMsg(toEmail: String, msg: String, config: Config): Unit = {
    val mail = config.getConfig("elixir.mail");
    val name = mail.getString("smtp")
    val chosenConfig = mail.getConfig(name)
    val renderConfig = ConfigRenderOptions.defaults().setOriginComments(false).setComments(false)
    println();
    println("Mail send failed using '" + name
      + "' configuration with error: " + msg);
    println();
    println("Please check configuration");
    println();
    println(chosenConfig.resolve().root().render(renderConfig))
  }
}
