package ambience.etl.chore

import java.io.IOException
import java.nio.file.{Files, Paths}

import scala.jdk.CollectionConverters._
import scala.util.Using

import com.alvator.arch.{Elixir, LogMessage, MimeInfo, Path}
import com.alvator.mail.MailAPI.{Attachment, Mail2}
import com.alvator.mail.MailSender

/**
 * Sends a mail by the platform's MailSender, which sends it from its configured sender; the task's
 * sender, when given, is the reply-to address. Addresses are comma-separated lists. An attachment
 * is read from the repository when its name starts with "repository:", else from a file.
 */
object SendMailLogic {
  def run(from: String, to: String, cc: String, bcc: String, subject: String, text: String, attachments: Seq[String]): Unit = {
    def addresses(s: String) = Option(s).toList.flatMap(_.split(',')).map(_.trim).filter(_.nonEmpty)
    val files = attachments.map { name =>
      val bytes =
        if (name.startsWith(RenderReportLogic.RepositoryPrefix))
          Using.resource(ChoreRepository.getFile(name.substring(RenderReportLogic.RepositoryPrefix.length)).filterNot(_.isFolder)
            .getOrElse(throw new IOException(s"Attachment not found: $name")).getInputStream)(_.readAllBytes())
        else Files.readAllBytes(Paths.get(name))
      Attachment(Path(name).name, bytes, MimeInfo.mimeType(Path(name)).value)
    }
    Elixir.get[MailSender].send(Mail2(addresses(to), addresses(cc), addresses(bcc), addresses(from),
      Option(subject).getOrElse(""), Option(text).getOrElse(""), files.toList)) match {
      case LogMessage.None => ()
      case error           => throw new IOException(error.msg)
    }
  }

  /** The Java form. */
  def runJ(from: String, to: String, cc: String, bcc: String, subject: String, text: String, attachments: java.util.List[String]): Unit =
    run(from, to, cc, bcc, subject, text, attachments.asScala.toList)
}
