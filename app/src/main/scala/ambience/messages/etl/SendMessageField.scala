/*
 * An ETL step that sends one message per incoming record and provides the settings panel for that
 * step. build merges the step's JSON over the defaults and returns run as the flow. run looks up
 * the owning user for each record, calls send, and passes the record on; on failure it logs an
 * error record instead. send fills the subject and body from the record, gathers recipient names
 * and optionally adds the current user. It then maps names to user ids, warns about unknown names
 * and hands the message to the messages API. buildPanel and savePanel carry the same Info settings
 * to and from the UI.
 */
package ambience.messages.etl

import ambience.api.Messages.Message
import ambience.api.Messages
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.{BsonETL, MongoDB}
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonBinary, BsonValue}
import org.mongodb.scala.bson.BsonString

import scala.jdk.CollectionConverters._
import scala.util.Try

object SendMessageField extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("messages.SendMessageField")

  /**
   * IncludeNone is the empty string, so Info's default include value adds no extra recipient; send
   * compares include against the other three values.
   */
  val IncludeNone = ""
  val IncludeTo   = "To"
  val IncludeCC   = "CC"
  val IncludeBCC  = "BCC"

  val IncludeChoices = List(
    SelectChoice("", Json.fromString(IncludeNone)),
    SelectChoice("Include the current user in To list", Json.fromString(IncludeTo)),
    SelectChoice("Include the current user in CC list", Json.fromString(IncludeCC)),
    SelectChoice("Include the current user in BCC list", Json.fromString(IncludeBCC))
  )

  /**
   * Being lazy, each service is fetched from Elixir on first use rather than when the object is
   * initialised.
   */
  lazy val mongoDB     = Elixir.get[MongoDB]
  lazy val messagesAPI = Elixir.get[Messages]
  lazy val userDB      = Elixir.get[UserDB]

  final case class Info(
      to: String = "",
      cc: String = "",
      bcc: String = "",
      include: String = "",
      subject: String = "",
      body: String = "",
      includeAttachment: Boolean = false
  )

  final case class UserName(value: String) extends AnyVal
  final case class UserId(value: String)   extends AnyVal
  final case class UserIds(ids: Set[UserId], notFound: Set[UserName])

  /**
   * Defaults as JSON; merging a step's JSON over this fills in missing keys, so partial settings
   * still decode into Info.
   */
  val InfoJson = Info().asJson

  /** Construct panel for UI */
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Keys from step.json win over the defaults. For example, a step holding only
    // {"to":"assignee"} decodes with empty cc, bcc and subject.
    val json = InfoJson.deepMerge(step.json)
    // If decoding fails, for example because a field has the wrong JSON type, the panel shows all
    // defaults.
    val info = json.as[Info].toOption.getOrElse(SendMessageField.Info())
    val to   = PanelItem.text("to", "To Field", info.to)
    val cc   = PanelItem.text("cc", "CC Field", info.cc)
    val bcc  = PanelItem.text("bcc", "BCC Field", info.bcc)
    val include = PanelItem.select(
      "include",
      "Also",
      Json.fromString(info.include),
      SendMessageField.IncludeChoices
    )
    val subject = PanelItem.text("subject", "Subject", info.subject)
    val body    = PanelItem.textArea("body", "Message", info.body, 10)
    val includeAttachment =
      PanelItem.checkbox("includeAttachment", "Include Attachment", info.includeAttachment)

    Task(Panel(List(to, cc, bcc, include, subject, body, includeAttachment)))
  }

  /** Save updated ETLStep with new panel info. */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    // A decode failure becomes Left with circe's message. On success the step's JSON is replaced
    // by the re-encoded Info, so keys outside Info are dropped.
    Task { results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)) }
  }

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Each record needs its own user lookup and send, and yields exactly one output record.
    from.flatMap { doc =>
      val res: EitherT[Task, String, ETLRecord] = for {
        user <- EitherT.fromOptionF(
          userDB.getUserById(cxt.credentials.ownerId),
          s"User not found for ownerId:${cxt.credentials.ownerId}"
        )
        _ <- EitherT(send(cxt, user, info, doc))
      } yield doc

      // On failure the stream continues with the record returned by logRecord, which carries the
      // message under "result", in place of the input record.
      val res2: Task[ETLRecord] = res.value.flatMap {
        case Right(doc) => Task.now(doc)
        case Left(msg) =>
          cxt.logRecord(
            ETLRecord("result" -> BsonString(msg)),
            LogMessage.Error(s"Message Send Failed: $msg")
          )
      }
      Observable.fromTask(res2)
    }
  }

  def send(cxt: Builder.Context, user: User, info: Info, rec: ETLRecord): Task[Either[String, Unit]] = {
    // Hyperlinks are rendered to HTML before substitution, so templates that reference them get
    // anchors. Recipient names are still read from the unmodified rec.
    val doc     = hyperlinksToHTML(rec)
    val subject = Util.substituteDocumentValues(info.subject, doc)
    val body    = Util.substituteDocumentValues(info.body, doc)

    val attachments = buildAttachments(info, doc)

    val baseTo = getNames(rec, info.to)
    val baseCc = getNames(rec, info.cc)
    val baseBcc = getNames(rec, info.bcc)

    // Adding to a Set means a user already listed in that field is not duplicated.
    val to  = if (info.include == SendMessageField.IncludeTo) baseTo + user.name else baseTo
    val cc  = if (info.include == SendMessageField.IncludeCC) baseCc + user.name else baseCc
    val bcc = if (info.include == SendMessageField.IncludeBCC) baseBcc + user.name else baseBcc

    val msg = Message(to, cc, bcc, subject, body, attachments)
    val infoMsg = LogMessage.Info(
      s"Sending message:${msg.subject} ${show("to", to)} ${show("cc", cc)} ${show("bcc", bcc)}"
    )

    for {
      // All user id/name pairs are loaded on every send; with duplicate names, toMap keeps the
      // last pair.
      users   <- Elixir.get[UserDB].getUserIdNames.toListL
      msgIds  <- convertNamesToIds(cxt, users.map(idn => idn.name -> idn.id).toMap, msg)
      _       <- cxt.logT(infoMsg)
      ret     <- messagesAPI.send(user, msgIds)
    } yield ret
  }

  /**
   * An empty set yields "" so the log line omits that key. Sorting gives stable output, for
   * example Set("b","a") with key "to" becomes "to:a,b".
   */
  def show(key: String, set: Set[String]): String = {
    if (set.isEmpty) ""
    else
      s"$key:${set.toList.sorted.mkString(",")}"
  }

  def convertNamesToIds(
      cxt: Builder.Context,
      users: Map[String, String],
      msg: Message
  ): Task[Message] = {
    val newTo   = convert(users, msg.to)
    val newCC   = convert(users, msg.cc)
    val newBcc  = convert(users, msg.bcc)
    // Unknown names are dropped from the recipients and only warned about, so the message is still
    // sent to the others.
    val missing = newTo.notFound ++ newCC.notFound ++ newBcc.notFound

    for {
      _   <- reportMissing(cxt, missing)
      ret <- Task(msg.copy(to = newTo.ids.map(_.value), cc = newCC.ids.map(_.value), bcc = newBcc.ids.map(_.value)))
    } yield ret
  }

  def reportMissing(cxt: Builder.Context, missing: Set[UserName]): Task[Unit] = {
    if (missing.nonEmpty) {
      cxt.logT(
        LogMessage.Warn(s"Users ${missing.map(_.value).toList.sorted.mkString(", ")} not found")
      )
    } else Task.unit
  }

  def convert(users: Map[String, String], names: Set[String]): UserIds = {
    // separate splits the Eithers into lefts and rights. For example, names {ann, zed} with users
    // Map(ann -> 1) give UserIds({1}, {zed}).
    val (missing, ids) = names.toList
      .map(
        n =>
          users.get(n) match {
            case Some(id) => Right(UserId(id))
            case None     => Left(UserName(n))
          }
      )
      .separate
    UserIds(ids.toSet, missing.toSet)
  }

  def getNames(doc: ETLRecord, field: String): Set[String] = {
    if (field.nonEmpty) {
      // An array yields its string elements and skips any others; a single string yields one name;
      // a missing field or any other type yields no names.
      BsonETL.get(doc, field) match {
        case Some(ba: BsonArray) =>
          ba.getValues().asScala.collect {
            case bs: BsonString => bs.getValue
          }.toSet
        case Some(bs: BsonString) => Set(bs.getValue)
        case _                    => Set.empty
      }
    } else Set.empty
  }

  def hyperlinksToHTML(doc: ETLRecord): ETLRecord = {
    // Renders a {url, name} document as an anchor; anything else becomes empty text
    def link(bson: BsonValue): String =
      Try {
        val linkDoc = bson.asDocument()
        "<a href=\"" + escapeHtml(linkDoc.getString("url").getValue()) + "\">" + escapeHtml(linkDoc.getString("name").getValue()) + "</a>"
      }.toOption.getOrElse("")

    // This only applies when "hyperlinks" is an array. An element that is not a {url, name}
    // document renders as "", but its separator stays, so [good, 5] becomes "<a ...>...</a></br>".
    val linksHtmlOpt: Option[String] = doc
      .get[BsonArray]("hyperlinks")
      .map(_.getValues().asScala.map(bson => link(bson)))
      .map(_.mkString("</br>"))

    // Without a hyperlinks array the record is returned unchanged.
    linksHtmlOpt.map(doc.updated("hyperlinks", _)).getOrElse(doc)
  }

  /**
   * Escapes both text and attribute contexts, so a value like a"b becomes a&quot;b and cannot
   * close the href.
   */
  private def escapeHtml(s: String): String = {
    // Escaping works one character at a time, so the "&" produced by one replacement is never
    // escaped again.
    val sb = new StringBuilder(s.length)
    s.foreach {
      case '&'  => sb.append("&amp;")
      case '<'  => sb.append("&lt;")
      case '>'  => sb.append("&gt;")
      case '"'  => sb.append("&quot;")
      case '\'' => sb.append("&#39;")
      case c    => sb.append(c)
    }
    sb.toString
  }

  def buildAttachments(info: Info, doc: ETLRecord): List[Messages.Attachment] = {
    if (info.includeAttachment) {
      // The first missing field stops the chain. A failure only logs a warning, and the message is
      // sent without an attachment.
      val optDoc: Either[String, Messages.Attachment] = for {
        filename <- doc.get[BsonString]("filename").map(_.getValue).toRight("Missing filename field")
        bytes    <- getBytes(doc).toRight("Missing bytes field")
        mimeType <- doc.get[BsonString]("mimeType").map(_.getValue).toRight("Missing mimeType field")
      } yield Messages.Attachment(filename, bytes, mimeType)

      optDoc match {
        case Right(att) => List(att)
        case Left(msg) =>
          log.warn(s"buildAttachments: $msg")
          Nil
      }
    } else Nil
  }

  def getBytes(doc: ETLRecord): Option[Array[Byte]] =
    doc.get("bytes") match {
      case Some(b: BsonBinary) => Some(b.getData)
      // String content is encoded as UTF-8 text, not decoded, so it is attached as written.
      case Some(b: BsonString) => Some(b.getValue.getBytes("UTF-8"))
      case _                   => None
    }

  /** Builds an ETL pipe operator from the step's JSON settings. */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decoding uses the same defaults merge as buildPanel. A decode error is turned into a
    // BuildError by error(step, err).
    InfoJson.deepMerge(step.json).as[Info].bimap(err => error(step, err), info => run(cxt, info))
}
