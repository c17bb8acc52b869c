package ambience.etl.mail

import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.LogMessage.Debug
import com.alvator.arch.LoggingHelper2
import com.alvator.imap.IMapReceiver
import com.alvator.imap.IMapReceiver.{BinaryContent, Header, HtmlContent, Mail, MailContent, StringContent}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonBinary, BsonDateTime, BsonDocument, BsonInt32, BsonString}

object IMAPReadFolder extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("mail.IMAPReadFolder")

  /**
   * Defaults fill in any field missing from the step's JSON, and buildPanel falls back to all
   * defaults when decoding fails.
   */
  case class Info(
    account: String = "",
    folder: String = "INBOX",
    startField: String = "",
    limit: Int = 100
  )

  /**
   * The receiver names are listed once, on first use, and sorted so the select choices keep a
   * stable order.
   */
  lazy val imapReceivers = IMapReceiver.available().toList.sorted
  lazy val accountChoices = imapReceivers.map(s => SelectChoice(s, Json.fromString(s)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info: Info = step.json.as[Info].toOption.getOrElse(Info())

    val account = PanelItem.select("account", "Account", Json.fromString(info.account), accountChoices)
    val folder = PanelItem.text("folder", "Folder", info.folder)
    val startField = PanelItem.text("startField", "Start Field", info.startField)
    val limit = PanelItem.integer("limit", "Limit", info.limit)
    Task(Panel(List(account, folder, startField, limit)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure is returned as its message text, and the step is left unchanged.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(error(step), info => { (from: Observable[ETLRecord]) => {
      run(cxt)(info)(from)
    }})
  }

  /**
   * The account is looked up once per call. When it is unknown, a debug line is logged and the
   * flow emits no records, without reading from the input.
   */
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = IMapReceiver(info.account) match {
    case Some(imap) => from.flatMap(doc => {
      // reading starts at the message number stored in the start field, or at the first message
      val start = doc.get[BsonInt32](info.startField).map(_.getValue).getOrElse(1)
      // Each mail returned becomes its own output record, carrying the input record's fields plus
      // the message fields.
      imap.mails(info.folder, start, info.limit).map(mail => doc.++(toDocument(mail)))
    })
    case None =>
      Observable.fromTask(cxt.logT(Debug(s"Account ${info.account} not found"))).flatMap(_ => Observable.empty)
  }

  def toDocument(msg: Mail) = org.mongodb.scala.bson.collection.immutable.Document(
    "msgNo" -> BsonInt32(msg.msgNumber),
    "sent" -> BsonDateTime(msg.sent),
    "from" -> BsonString(msg.from),
    "to" -> BsonArray.fromIterable(msg.to.map(BsonString(_))),
    "cc" -> BsonArray.fromIterable(msg.cc.map(BsonString(_))),
    "replyTo" -> BsonArray.fromIterable(msg.replyTo.map(BsonString(_))),
    "subject" -> BsonString(msg.subject),
    "content" -> BsonArray.fromIterable(msg.content.flatMap(toDoc))
  )

  def toDoc(c: MailContent): Option[BsonDocument] = {
    val parts = List(
      Some("contentType" -> BsonString(c.contentType)),
      Some("headers" -> BsonArray.fromIterable(c.headers.map(toDoc))),
      c.optFilename.map(f => "filename" -> BsonString(f))
    ).flatten

    // The payload key tells the content kinds apart: text for plain strings, html for HTML and
    // bytes for binary data.
    c match {
      case s: StringContent => Some(BsonDocument(parts :+ ("text" -> BsonString(s.text))))
      case s: HtmlContent => Some(BsonDocument(parts :+ ("html" -> BsonString(s.text))))
      case s: BinaryContent => Some(BsonDocument(parts :+ ("bytes" -> BsonBinary(s.content))))
    }
  }

  def toDoc(h: Header): BsonDocument = BsonDocument("name" -> BsonString(h.name), "value" -> BsonString(h.value))
}
