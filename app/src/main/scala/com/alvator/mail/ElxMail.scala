/*
 * Sends mail through the SMTP server block named by elixir.mail.smtp, as a MailSender. The
 * settings and the Session are lazy, so they are read on first use. send(Mail) wraps a simple mail
 * into a Mail2 with empty copies, reply-to and attachments, so both kinds of mail go through one
 * builder; every outcome is returned as a LogMessage.
 */
package com.alvator.mail

import java.util.{Date, Properties}

import com.alvator.arch.{Crypt, LogMessage, LoggingHelper2}
import com.typesafe.config.Config
import jakarta.activation.DataHandler
import jakarta.mail.{Address, Authenticator, Message, PasswordAuthentication, Session, Transport}
import jakarta.mail.internet.{InternetAddress, MimeBodyPart, MimeMessage, MimeMultipart}
import jakarta.mail.util.ByteArrayDataSource

import MailAPI.{Mail, Mail2}

/**
 * Sends mail over SMTP. `elixir.mail.smtp` names the block under `elixir.mail` that holds the
 * server: host, port, from, username, password (may be ENC-prefixed), starttls, ssl.
 */
class ElxMail(config: Config) extends MailSender with LoggingHelper2 {

  lazy val mailConfig: Config = config.getConfig("elixir.mail")
  /**
   * The smtp setting is itself a key: smtp = "office" reads the block elixir.mail.office.
   */
  lazy val smtp: Config       = mailConfig.getConfig(mailConfig.getString("smtp"))

  lazy val host: String     = smtp.getString("host")
  lazy val port: Int        = smtp.getInt("port")
  lazy val from: String     = smtp.getString("from")
  lazy val username: String = smtp.getString("username")
  lazy val password: String = Crypt.encPrefixDecrypt(smtp.getString("password"))

  lazy val session: Session = {
    val props = new Properties()
    props.put("mail.smtp.host", host)
    props.put("mail.smtp.port", port.toString)
    props.put("mail.smtp.starttls.enable", smtp.getBoolean("starttls").toString)
    props.put("mail.smtp.ssl.enable", smtp.getBoolean("ssl").toString)
    // Authentication is switched on only for a non-empty username; the Authenticator then hands
    // out the decrypted password.
    if (username.nonEmpty) {
      props.put("mail.smtp.auth", "true")
      Session.getInstance(props, new Authenticator {
        override def getPasswordAuthentication: PasswordAuthentication =
          new PasswordAuthentication(username, password)
      })
    } else Session.getInstance(props)
  }

  def send(mail: Mail): LogMessage =
    send(Mail2(mail.to, Nil, Nil, Nil, mail.subject, mail.content, Nil))

  def send(mail: Mail2): LogMessage =
    // Checked before anything is built, so a mail with no recipients never reaches the server.
    if (mail.to.isEmpty && mail.cc.isEmpty && mail.bcc.isEmpty) LogMessage.Error("Mail has no recipients")
    else try {
      val msg = new MimeMessage(session)
      msg.setFrom(new InternetAddress(from))
      msg.setRecipients(Message.RecipientType.TO, mail.to.mkString(","))
      msg.setRecipients(Message.RecipientType.CC, mail.cc.mkString(","))
      msg.setRecipients(Message.RecipientType.BCC, mail.bcc.mkString(","))
      // setReplyTo takes an Address array, so the parsed InternetAddresses are widened to Address.
      if (mail.replyTo.nonEmpty) msg.setReplyTo(InternetAddress.parse(mail.replyTo.mkString(",")).map(a => a: Address))
      msg.setSubject(mail.subject, "UTF-8")
      msg.setSentDate(new Date())

      // Without attachments the body alone is the content; with them the body becomes the first
      // part of a multipart, followed by one part per attachment.
      if (mail.attachments.isEmpty) msg.setContent(mail.body, "text/html; charset=UTF-8")
      else {
        val multipart = new MimeMultipart()
        val text = new MimeBodyPart()
        text.setContent(mail.body, "text/html; charset=UTF-8")
        multipart.addBodyPart(text)
        mail.attachments.foreach { a =>
          val part = new MimeBodyPart()
          part.setDataHandler(new DataHandler(new ByteArrayDataSource(a.bytes, a.mimeType)))
          part.setFileName(a.filename)
          multipart.addBodyPart(part)
        }
        msg.setContent(multipart)
      }

      Transport.send(msg)
      log.info(s"Sent mail '${mail.subject}' to ${(mail.to ++ mail.cc ++ mail.bcc).mkString(",")}")
      LogMessage.None
    } catch {
      // Failures in building or sending the message are logged with the server's host and port and
      // returned, not thrown.
      case ex: Exception =>
        log.error(s"Can't send mail '${mail.subject}' via $host:$port: $ex")
        LogMessage.ErrorEx(s"Can't send mail: ${ex.getMessage}", ex)
    }
}
