/*
 * Reads IMAP accounts configured under elixir.imap and streams their folders and messages as Monix
 * Observables. IMapReceiver.apply builds a receiver for one named account block. folders and mails
 * each get a Store through withStore, which connects when the stream is subscribed and closes when
 * it ends; mails also holds its folder open read-only for the stream's length. Each message
 * becomes a Mail through toMail and contents, which flatten multiparts into their leaf parts.
 */
package com.alvator.imap

import java.util.Properties

import com.alvator.arch.{Crypt, Elixir}
import com.typesafe.config.Config
import jakarta.mail.{Address, Flags, Folder, Message, Multipart, Part, Session, Store}
import monix.eval.Task
import monix.reactive.Observable

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Reads mail from an IMAP account. The accounts are the blocks under `elixir.imap`:
 * host, port, username, password (may be ENC-prefixed), ssl.
 */
class IMapReceiver(val name: String, config: Config) {
  import IMapReceiver._

  /**
   * Built on first use; ssl picks the protocol "imaps" or "imap", and host and port are set under
   * that protocol's keys, e.g. mail.imaps.host.
   */
  lazy val session: Session = {
    val props = new Properties()
    val protocol = if (config.getBoolean("ssl")) "imaps" else "imap"
    props.put("mail.store.protocol", protocol)
    props.put(s"mail.$protocol.host", config.getString("host"))
    props.put(s"mail.$protocol.port", config.getInt("port").toString)
    Session.getInstance(props)
  }

  /** An open connection to the account for the length of fn. */
  def withStore[A](fn: Store => Observable[A]): Observable[A] =
    // Observable.resource runs the close Task whether the stream completes, fails or is cancelled.
    Observable.resource(Task {
      val store = session.getStore()
      store.connect(config.getString("username"), Crypt.encPrefixDecrypt(config.getString("password")))
      store
    })(store => Task(store.close())).flatMap(fn)

  /** Every folder of the account, with its message and unread counts. */
  def folders(): Observable[IMapFolder] =
    withStore { store =>
      // The pattern "*" lists folders at any depth; defer makes the listing run on subscription,
      // inside the open store.
      Observable.defer(Observable.fromIterable(store.getDefaultFolder.list("*").toList)).map { f =>
        // Folders that cannot hold messages report zero counts instead of being asked for them.
        val holdsMessages = (f.getType & Folder.HOLDS_MESSAGES) != 0
        IMapFolder(f.getFullName, if (holdsMessages) f.getMessageCount else 0, if (holdsMessages) f.getUnreadMessageCount else 0)
      }
    }

  /** At most limit mails of the folder from message number start (the first is 1) on. */
  def mails(folder: String, start: Int, limit: Int): Observable[Mail] =
    withStore { store =>
      Observable.resource(Task {
        val f = store.getFolder(folder)
        f.open(Folder.READ_ONLY)
        f
      })(f => Task(f.close(false))).flatMap { f =>
        // Example with 25 messages and limit 10: start 0 gives 1 to 10; start 20 gives 20 to 25;
        // start 30 gives last 25, below first, so nothing.
        val first = math.max(1, start)
        val last  = math.min(f.getMessageCount, first + limit - 1)
        if (last < first) Observable.empty
        else Observable.defer(Observable.fromIterable(f.getMessages(first, last).toList)).map(toMail)
      }
    }
}

object IMapReceiver {
  final case class IMapFolder(name: String, messageCount: Int, unreadCount: Int)

  final case class Header(name: String, value: String)

  sealed trait MailContent {
    def contentType: String
    def headers: List[Header]
    def optFilename: Option[String]
  }
  final case class StringContent(contentType: String, headers: List[Header], optFilename: Option[String], text: String) extends MailContent
  final case class HtmlContent(contentType: String, headers: List[Header], optFilename: Option[String], text: String) extends MailContent
  final case class BinaryContent(contentType: String, headers: List[Header], optFilename: Option[String], content: Array[Byte]) extends MailContent

  /** sent: milliseconds since 1970 (0 if the mail has no date). */
  final case class Mail(msgNumber: Int, sent: Long, from: String, to: List[String], cc: List[String], replyTo: List[String],
                        subject: String, content: List[MailContent])

  val ConfigKey = "elixir.imap"

  /**
   * None when the configuration has no elixir.imap block.
   */
  private def accounts: Option[Config] = {
    val config = Elixir.get[Config]
    if (config.hasPath(ConfigKey)) Some(config.getConfig(ConfigKey)) else None
  }

  /** The names of the configured accounts. */
  def available(): Set[String] = accounts.map(_.root.keySet.asScala.toSet).getOrElse(Set.empty)

  def apply(account: String): Option[IMapReceiver] =
    // An empty name, or one with no block under elixir.imap, gives None.
    accounts.filter(c => account.nonEmpty && c.hasPath(account)).map(c => new IMapReceiver(account, c.getConfig(account)))

  /**
   * A null array, as for a missing header, gives an empty list.
   */
  private def addresses(as: Array[Address]): List[String] = Option(as).map(_.toList.map(_.toString)).getOrElse(Nil)

  def toMail(m: Message): Mail =
    Mail(m.getMessageNumber, Option(m.getSentDate).map(_.getTime).getOrElse(0L),
      addresses(m.getFrom).headOption.getOrElse(""), addresses(m.getRecipients(Message.RecipientType.TO)),
      addresses(m.getRecipients(Message.RecipientType.CC)), addresses(m.getReplyTo), Option(m.getSubject).getOrElse(""),
      contents(m))

  /** The leaf parts of the mail, multiparts opened. */
  def contents(part: Part): List[MailContent] =
    part.getContent match {
      case mp: Multipart => (0 until mp.getCount).toList.flatMap(i => contents(mp.getBodyPart(i)))
      case other =>
        val contentType = part.getContentType
        val headers     = part.getAllHeaders.asScala.toList.map(h => Header(h.getName, h.getValue))
        val filename    = Option(part.getFileName)
        other match {
          // Only string content without a filename stays text, as HtmlContent for text/html and
          // StringContent otherwise; anything with a filename, or non-string content, is read as
          // bytes.
          case s: String if filename.isEmpty && part.isMimeType("text/html") => List(HtmlContent(contentType, headers, filename, s))
          case s: String if filename.isEmpty                                 => List(StringContent(contentType, headers, filename, s))
          case _ => List(BinaryContent(contentType, headers, filename, part.getInputStream.readAllBytes()))
        }
    }
}
