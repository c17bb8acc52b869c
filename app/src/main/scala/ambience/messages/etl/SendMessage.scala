/*
 * Implements an ETL step that sends one message through the messages API for each record that
 * passes through it. buildPanel renders the step's editor form from its stored JSON laid over the
 * defaults, and savePanel decodes the submitted form back into the step. build decodes the same
 * settings and returns run as the flow. For each record, run looks up the credentials' owner and
 * calls send, which turns hyperlinks into HTML, fills record values into subject and body,
 * attaches a file if asked, and may add the owner to one recipient list.
 */
package ambience.messages.etl

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import ambience.api.Messages
import ambience.api.Messages._
import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import ambience.messages.db.UserDBHelper.userInfoMapT
import ambience.module.UserDB
import ambience.panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import monix.eval.Task
import monix.reactive.Observable
import org.bson._

import scala.jdk.CollectionConverters._
import scala.util.Try

object SendMessage extends PanelBuilder with LoggingHelper2 {
  import ambience.etl.serverui.PanelItem._

  val stepType = ETLStepType("messages.SendMessage")

  val IncludeNone = ""
  /**
   * send compares Info.include against these values by equality, so stored settings must hold
   * exactly these strings.
   */
  val IncludeTo  = "To"
  val IncludeCC  = "CC"
  val IncludeBCC = "BCC"

  val IncludeChoices: List[panel.Panel.SelectChoice] = List(
    panel.Panel.SelectChoice("",                               IncludeNone.asJson),
    panel.Panel.SelectChoice("Include the current user in To list",  IncludeTo.asJson),
    panel.Panel.SelectChoice("Include the current user in CC list",  IncludeCC.asJson),
    panel.Panel.SelectChoice("Include the current user in BCC list", IncludeBCC.asJson))

  /**
   * Each service is looked up through Elixir on first use, not when the object is created.
   */
  lazy val mongoDB    = Elixir.get[MongoDB]
  lazy val messagesAPI = Elixir.get[Messages]
  lazy val userDB     = Elixir.get[UserDB]

  /**
   * Every field has a default, so settings JSON that lacks some keys still decodes once merged
   * over InfoJson.
   */
  case class Info(
    to: Set[String] = Set.empty,
    cc: Set[String] = Set.empty,
    bcc: Set[String] = Set.empty,
    include: String = "",
    subject: String = "",
    body: String = "",
    includeAttachment: Boolean = false
  )

  /**
   * The defaults serialized once; deepMerge lays step.json on top, so stored keys win and missing
   * keys keep their defaults.
   */
  val InfoJson = Info().asJson

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[panel.Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // Settings that still fail to decode fall back to an all-default form instead of failing the
    // panel.
    val info = json.as[Info].toOption.getOrElse(Info())

    def tags(ts: Set[String]) = ts.map(t => t.asJson).toList

    for {
      // Each user in the map becomes a tag choice whose value is the user id, so to, cc and bcc
      // store user ids, not names.
      userMap <- userInfoMapT
    } yield {
      val choices = userMap.toList.map({
        case (id, ui) => panel.Panel.TagChoice(ui.name, id.asJson)
      })
      val to    = tagSelector( "to", "To",  tags(info.to), choices)
      val cc    = tagSelector( "cc", "CC",  tags(info.cc), choices)
      val bcc   = tagSelector("bcc", "BCC", tags(info.bcc), choices)

      val include = select("include", "Also", info.include.asJson, IncludeChoices)

      val subject = text("subject", "Subject", info.subject)
      val body    = textArea("body", "Message", info.body, rows = 10)

      val includeAttachment = checkbox("includeAttachment", "Include Attachment", info.includeAttachment)
      panel.Panel(List(
        to, cc, bcc,
        include,
        subject, body, includeAttachment
      ))
    }
  }

  /**
   * A decode failure returns Left with the decoder's message; otherwise the step's JSON is
   * replaced by the re-encoded Info.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      err  => err.message,
      info => {
        val json = info.asJson
        step.copy(json = json)
      }
    )
  }

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.flatMap { doc =>
      val res = for {
        // A missing owner short-circuits to Left, so send is never called for that record.
        user  <- EitherT.fromOptionF(userDB.getUserById(cxt.credentials.ownerId), "User not found for ownerId:" + cxt.credentials.ownerId)
        // On success the incoming record is passed on unchanged; the API result is dropped.
        found <- EitherT(send(cxt, user, info, doc)).map(_ => doc)
      } yield found

      val res2 = res.value.flatMap({
        case Right(found) => Task.now(found)
        // On failure the record emitted is whatever logRecord returns for a record holding the
        // error text in "result".
        case Left(msg)    => cxt.logRecord(ETLRecord("result" -> new BsonString(msg)), LogMessage.Error(s"Message Send Failed: $msg"))
      })
      Observable.fromTask(res2)
    }
  }

  def send(cxt: Builder.Context, user: UserDB.User, info: Info, rec: ETLRecord): Task[Either[String, Unit]] = {
    // Replace any hyperlinks with HTML
    val doc = hyperlinksToHTML(rec)

    val subject = Util.substituteDocumentValues(info.subject, doc)
    val body    = Util.substituteDocumentValues(info.body, doc)

    val attachments = buildAttachments(info, doc)

    // Example: with include "CC", the owner's id is added to cc only; sets make an id already
    // listed appear once.
    val to  = if (info.include == IncludeTo)  info.to  + user.id else info.to
    val cc  = if (info.include == IncludeCC)  info.cc  + user.id else info.cc
    val bcc = if (info.include == IncludeBCC) info.bcc + user.id else info.bcc

    val msg = Message(to, cc, bcc, subject, body, attachments)
    for {
      _      <- cxt.logT(LogMessage.Info(s"Sending message: ${msg.subject}"))
      result <- messagesAPI.send(user, msg)
    } yield result
  }

  /**
   * Entries that are not documents or lack string url or name become empty strings. Links are
   * joined with "</br>", and a record with no "hyperlinks" array is returned unchanged.
   */
  def hyperlinksToHTML(doc: ETLRecord): ETLRecord = {
    def link(bson: BsonValue): String = Try {
      val doc = bson.asDocument
      s"""<a href="${escapeHtml(doc.getString("url").getValue)}">${escapeHtml(doc.getString("name").getValue)}</a>"""
    }.toOption.getOrElse("")

    val linksHtmlOpt = doc.get[BsonArray]("hyperlinks")
      .map(_.getValues.asScala.map(link))
      .map(_.mkString("</br>"))

    linksHtmlOpt.map(linksHtml =>
      doc.updated("hyperlinks", linksHtml)
    ).getOrElse(doc)
  }

  /**
   * This keeps url and name from breaking out of the href attribute or the markup, e.g. a"b
   * becomes a&quot;b.
   */
  private def escapeHtml(s: String): String = s.flatMap {
    case '&'  => "&amp;"
    case '<'  => "&lt;"
    case '>'  => "&gt;"
    case '"'  => "&quot;"
    case '\'' => "&#39;"
    case c    => c.toString
  }

  def buildAttachments(info: Info, doc: ETLRecord): List[Attachment] = {
    if (info.includeAttachment) {
      val result: Either[String, Attachment] = for {
        // The for stops at the first missing field. The failure is only logged, and the message is
        // still sent without an attachment.
        filename <- doc.get[BsonString]("filename").map(_.getValue).toRight("Missing filename field")
        bytes    <- getBytes(doc).toRight("Missing bytes field")
        mimeType <- doc.get[BsonString]("mimeType").map(_.getValue).toRight("Missing mimeType field")
      } yield Attachment(filename, bytes, mimeType)

      result match {
        case Right(att) => List(att)
        case Left (msg) =>
          log.warn("buildAttachments: " + msg)
          List.empty
      }
    } else List.empty
  }

  /**
   * Binary data is used as is, a string is encoded as UTF-8 bytes, and any other type counts as
   * missing.
   */
  def getBytes(doc: ETLRecord): Option[Array[Byte]] = doc.get[BsonValue]("bytes") match {
    case Some(bin: BsonBinary) => Some(bin.getData)
    case Some(str: BsonString) => Some(str.getValue.getBytes("UTF-8"))
    case _ => None
  }

  /**
   * Decode errors become a BuildError via error; run is partially applied to produce the flow.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(
      err  => error(step, err),
      info => run(cxt, info) _
    )
  }
}
