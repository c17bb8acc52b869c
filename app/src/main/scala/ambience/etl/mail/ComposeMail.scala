/*
 * Builds a mail message and an attachment list from ETL records using a text template taken from
 * the step's JSON settings. The panel methods read and write those settings as Info, and build
 * decodes the same JSON and passes it to run. For each record, buildResult adds hyperlink HTML,
 * fills in the template and turns any file fields into an attachment. It then merges the result
 * into an accumulator record, which is either empty for each record or carried across the whole
 * stream when folding.
 */
package ambience
package etl
package mail

import module.ProjectConfig
import etl.serverui.{PanelBuilder, PanelItem}
import panel.Panel

import cats.implicits._
import com.alvator.arch.Elixir._
import com.alvator.arch.LoggingHelper2
import com.alvator.mail.MailSender

import org.bson.{BsonBinary, BsonValue}
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

import scala.jdk.CollectionConverters._
import scala.util.Try

object ComposeMail extends PanelBuilder with LoggingHelper2 {

  override val stepType = ETLStepType("mail.ComposeMail")

  case class Info(body: String = "", includeAttachment: Boolean = false, fold: Boolean = false)

  lazy val mailSender = get[MailSender]

  lazy val projectConfig = get[ProjectConfig]

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val body = PanelItem.editor("body", "Message", info.body, "Text", 10)
    val fold = PanelItem.checkbox("fold", "Fold", info.fold)
    val includeAttachment = PanelItem.checkbox("includeAttachment", "Include Attachment", info.includeAttachment, false)
    Task(Panel(List(body, includeAttachment, fold)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val fn = buildResult(info)_
    if (info.fold)
      // Folding emits one record: messages are joined by newlines and attachments build up, while
      // the other fields come from the last input record.
      from.foldLeft(empty)(fn)
    else
      // Without folding, each record starts from an empty accumulator, so it carries only its own
      // message and attachment.
      from.map(elem => fn(empty, elem))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(err => error(step)(err), info => run(info))

  def empty: Document = ETLRecord("message" -> "", "attachments" -> BsonArray())

  def buildAddr(str: String): List[String] = if (str.trim.isEmpty) List() else str.trim.split(" ").map(_.trim).toList

  /**
   * Each hyperlink becomes an anchor, and the anchors are joined with "</br>". A record without a
   * "hyperlinks" array is returned unchanged.
   */
  def hyperlinksToHTML(doc: ETLRecord): ETLRecord = doc.get[BsonArray]("hyperlinks").map(links =>
    links.getValues.asScala.map(link).mkString("</br>")
  ).map(html => doc.updated("hyperlinksHtml", html)).getOrElse(doc)

  def buildResult(info: Info)(from: ETLRecord, doc: ETLRecord): ETLRecord = {
    val doc1 = hyperlinksToHTML(doc)
    val message = Util.substituteDocumentValues(info.body, doc1).trim
    val attachments = buildAttachments(info, doc1)
    // With a previous message "a" and a new one "b", the result is "a\nb". An empty previous
    // message gives just "b", with no leading newline.
    val msg = from.get[BsonString]("message").map(_.getValue).filter(_.nonEmpty).map(_ + "\n").getOrElse("") + message
    val attach = add(attachments, from.get[BsonArray]("attachments").getOrElse(BsonArray()))
    doc1.updated("message", msg).updated("attachments", attach)
  }

  // An attachment is only produced when filename, bytes and mimeType are all present
  def buildAttachments(info: Info, doc: ETLRecord): BsonArray = if (info.includeAttachment) doc.get[BsonString]("filename").map(_.getValue).flatMap(filename =>
    doc.get[BsonBinary]("bytes").map(_.getData).flatMap(bytes =>
      doc.get[BsonString]("mimeType").map(_.getValue).map(mimeType =>
        BsonArray(ETLRecord("filename" -> filename, "bytes" -> bytes, "mimeType" -> mimeType))
      )
    )
  ).getOrElse(BsonArray()) else BsonArray()

  /**
   * A link that is not a document or lacks "url" or "name" becomes an empty string instead of
   * failing the record.
   */
  private def link(bson: BsonValue): String = Try {
    val doc = bson.asDocument
    val url = projectConfig.WebURL + "/" + doc.getString("url").getValue
    "<a href=\"" + escapeHtml(url) + "\">" + escapeHtml(doc.getString("name").getValue) + "</a>"
  }.toOption.getOrElse("")

  private def escapeHtml(s: String): String =
    s.replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("'", "&#39;")

  /**
   * Appends to arr in place, so the accumulator's own array is changed and then returned.
   */
  private def add(attachments: BsonArray, arr: BsonArray): BsonArray = {
    arr.addAll(attachments.getValues)
    arr
  }

}
