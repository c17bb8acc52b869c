/*
 * Emails each record of an ETL stream, configured by five address and subject templates edited
 * through a panel. buildPanel lays the step's stored JSON over empty defaults and shows one text
 * field per setting, and savePanel decodes the submitted values back into the step. build decodes
 * the same merged settings and hands them to run, which becomes the flow. For every record, run
 * renders any hyperlinks to HTML, fills record values into the templates, and sends the mail
 * through a lazily obtained MailSender. It then emits the record annotated with the resolved
 * recipients and subject.
 */
package ambience.etl.mail

import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.panel.Panel.Item
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.mail.MailAPI.{Attachment, Mail2}
import com.alvator.mail.MailSender
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.bson._
import org.mongodb.scala.bson.BsonArray
import cats.implicits._
import com.alvator.arch.LoggingHelper2

import scala.jdk.CollectionConverters._
import scala.util.Try

object SendMail extends PanelBuilder with LoggingHelper2:
  val stepType: ETLStepType = ETLStepType("mail.SendMail")

  final case class Info(
    to: String = "",
    cc: String = "",
    bcc: String = "",
    replyTo: String = "",
    subject: String = ""
  )

  /**
   * Default settings as JSON; deepMerge lets stored step values win while keys missing from the
   * step JSON fall back to empty strings.
   */
  val InfoJson: Json = Info().asJson

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val json = InfoJson.deepMerge(step.json)
    // Undecodable settings show an all-empty panel instead of failing.
    val info = json.as[Info].toOption.getOrElse(Info())
    val to: Item = PanelItem.text("to", "TO", info.to)
    val cc: Item = PanelItem.text("cc", "CC", info.cc)
    val bcc: Item = PanelItem.text("bcc", "BCC", info.bcc)
    val replyTo: Item = PanelItem.text("replyTo", "ReplyTo", info.replyTo)
    val subject: Item = PanelItem.text("subject", "Subject", info.subject)

    Task(Panel(List(to, cc, bcc, replyTo, subject)))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task:
      // A decoding failure becomes its message; on success the step JSON is replaced wholesale by
      // the five encoded fields.
      results.as[Info].bimap(
        left => left.message,
        right => step.copy(json = right.asJson)
      )

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    val json = InfoJson.deepMerge(step.json)
    // Supplying only info leaves run awaiting its input stream, which is the flow; decoding
    // failures go through error(step).
    json.as[Info].bimap(
      error(step),
      info => run(info)
    )

  /**
   * Lazy, so the sender is looked up on the first send rather than when the object loads.
   */
  lazy val mailSender = Elixir.get[MailSender]

  // Sends one mail per record; addresses and subject may reference record values
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.flatMap:
      d =>
        val doc = hyperlinksToHTML(d)
        val toAddr: String => List[String] = buildAddr(doc)
        val subject = Util.substituteDocumentValues(info.subject, doc).trim
        // A record without a string "message" field is sent with an empty body.
        val body = doc.get[BsonString]("message").map(_.getValue).getOrElse("")
        val arr = doc.get[BsonArray]("attachments").getOrElse(BsonArray())
        val to = toAddr(info.to)
        val cc = toAddr(info.cc)
        val bcc = toAddr(info.bcc)
        val replyTo = toAddr(info.replyTo)
        val mail = Mail2(to, cc, bcc, replyTo, subject, body.trim, buildAttachments(arr))
        // Any LogMessage other than None, or any thrown exception, becomes a stream error, so one
        // failed send ends the flow.
        try
          mailSender.send(mail) match
            case LogMessage.None =>
              // Address lists are joined with spaces, e.g. List("a@x", "b@y") is stored as "a@x
              // b@y".
              Observable.now(
                doc.updated("to", to.mkString(" ")).
                  updated("cc", cc.mkString(" ")).
                  updated("bcc", bcc.mkString(" ")).
                  updated("replyTo", replyTo.mkString(" ")).
                  updated("subject", subject)
              )

            case msg =>
              Observable.raiseError(new RuntimeException(msg.msg))
        catch
          case ex: Exception =>
            Observable.raiseError(ex)

  def buildAddr(doc: ETLRecord)(str: String): List[String] =
    // A blank template gives Nil without substitution; otherwise the result is split on spaces
    // with empties dropped, so " a  b " yields List("a", "b").
    if str.trim.isEmpty then Nil
    else Util.substituteDocumentValues(str, doc).trim.split(" ").map(_.trim).filter(_.nonEmpty).toList

  // Invalid attachment entries are logged and skipped
  def buildAttachments(arr: BsonArray): List[Attachment] =
    def build1(doc: ETLRecord): Either[String, Attachment] =
      for
        filename <- doc.get[BsonString]("filename").map(_.getValue).toRight("Missing filename field")
        bytes <- getBytes(doc).toRight("Missing bytes field")
        mimeType <- doc.get[BsonString]("mimeType").map(_.getValue).toRight("Missing mimeType field")
      yield Attachment(filename, bytes, mimeType)

    // separate splits the Either results into the warning messages and the built attachments,
    // keeping their order.
    val (issues, attachments) = arr.getValues.asScala.toList.map(d => build1(ETLRecord(d.asDocument()))).separate
    issues.foreach(issue => log.warn(s"buildAttachments: $issue"))
    attachments

  def getBytes(doc: ETLRecord): Option[Array[Byte]] =
    doc.get[BsonValue]("bytes") match
      case Some(b: BsonBinary) => Some(b.getData)
      // String content is encoded as UTF-8; any other BSON type counts as missing bytes.
      case Some(b: BsonString) => Some(b.getValue.getBytes("UTF-8"))
      case _ => None

  // Renders the "hyperlinks" array (url/name entries) into "hyperlinksHtml"
  def hyperlinksToHTML(doc: ETLRecord): ETLRecord =
    val linksHtmlOpt =
      doc.get[BsonArray]("hyperlinks").map { arr =>
        arr.getValues.asScala.map { bson =>
          // An entry without a usable url or name renders as an empty string but still takes a
          // slot, so a "</br>" separator is kept around it.
          Try {
            val doc = bson.asDocument()
            s"""<a href="${escapeHtml(doc.getString("url").getValue)}">${escapeHtml(doc.getString("name").getValue)}</a>"""
          }.toOption.getOrElse("")
        }
      }.map(_.mkString("</br>"))
    // A record without a "hyperlinks" array passes through unchanged.
    linksHtmlOpt.map(html => doc.updated("hyperlinksHtml", html)).getOrElse(doc)

  private def escapeHtml(s: String): String =
    // Ampersands must be escaped first; otherwise the entities produced by later replacements
    // would be escaped again, turning "<" into "&amp;lt;".
    s.replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("'", "&#39;")
