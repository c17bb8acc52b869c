/*
 * Turns each incoming ETL record into a redirect document and upserts it into the "Redirects"
 * collection, using the URL as the key. The panel methods read and write an Info value in the step
 * JSON that names which input fields hold each redirect attribute. build decodes that Info and
 * returns run as the flow. For each record, run calls doAdd, which chains buildETLRecord,
 * validateURL and fixExpireFormat and then upserts the result or logs the first error. The
 * incoming record is always emitted unchanged.
 */
package ambience
package redirect
package etl

import scala.util.Try
import scala.util.matching.Regex

import cats.implicits.*

import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.*
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.*
import monix.reactive.Observable
import org.mongodb.scala.bson.*

import ambience.etl.*
import ambience.etl.serverui.*
import ambience.panel.*

object AddRedirect extends PanelBuilder:
  import Builder.*
  import PanelItem as P
  import Shared.*

  val stepType = ETLStepType("redirect.AddRedirect")

  /**
   * Lazy, so the collection lookup through Elixir only happens on the first upsert; it yields an
   * effect that is sequenced before each query.
   */
  lazy val cltnT = Elixir.get[CodexDB].getCodexCollection("Redirects")

  /**
   * Extractor patterns must match the whole string: "+3d" gives ("3", "d"), while "+3w" or "3d" do
   * not match.
   */
  val OffsetRegEx: Regex = "[+]([0-9]+)([dh])".r

  /**
   * 3,600,000 ms; dayMillis is 86,400,000, which still fits in an Int.
   */
  val hourMillis = 3600 * 1000
  val dayMillis  = 24 * hourMillis

  /**
   * Each field holds the name of an input-record field, not a value; the empty defaults let a
   * missing or undecodable step still render a panel.
   */
  final case class Info
    ( urlField:      String = ""
    , defaultField:  String = ""
    , chainsetField: String = ""
    , chainField:    String = ""
    , codeField:     String = ""
    , expiryField:   String = ""
    )

  final case class DMY(day: Int, month: Int, year: Int)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info   = step.json.as[Info].getOrElse(Info())
    val url    = P.text("urlField",      "URL Field",          info.urlField)
    val item   = P.text("defaultField",  "Default Location Field", info.defaultField)
    val chnset = P.text("chainsetField", "Chainset Field",     info.chainsetField)
    val chain  = P.text("chainField",    "Chain Field",        info.chainField)
    val code   = P.text("codeField",     "HTTP Code Field",    info.codeField)
    val expiry = P.text("expiryField",   "Expiry Field",       info.expiryField)
    Task(Panel(List(url, item, chnset, chain, code, expiry)))

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes its message string; on success the step JSON is replaced by the
    // re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), info => run(cxt)(info))

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Without this privilege no record is written, and the stream is handed to logStart with an
    // error message.
    if cxt.user.privileges.contains("mod-redirect-edit") then
      // mapEval handles records one at a time, and each record waits for its own add to finish
      // before it is emitted.
      from.mapEval(doc => doAdd(cxt, info, doc).map(_ => doc))
    else
      cxt.logStart(from, LogMessage.Error("User does not have mod-redirect-edit privileges"))

  /**
   * Any code other than 303, 307 or 308 falls back to Http307.
   */
  def codeMatch(code: Int): String =
    code match
      case 303 => Http303
      case 307 => Http307
      case 308 => Http308
      case _   => Http307

  def buildETLRecord(cxt: Context, info: Info, doc: ETLRecord): Either[String, ETLRecord] =
    val optAdd =
      for
        // Only the URL is required; if it is absent the comprehension yields None, which becomes
        // the Left below. The other fields default to "", 307, or BsonInt64(0), which means no
        // expiry.
        url     <- doc.get[BsonString](info.urlField).map(_.getValue)
        default <- Some(doc.get[BsonString](info.defaultField).map(_.getValue).getOrElse(""))
        chainset<- Some(doc.get[BsonString](info.chainsetField).map(_.getValue).getOrElse(""))
        chain   <- Some(doc.get[BsonString](info.chainField).map(_.getValue).getOrElse(""))
        code    <- Some(doc.get[BsonInt32](info.codeField).map(_.getValue).getOrElse(307))
        expiry  <- Some(doc.get[BsonValue](info.expiryField).getOrElse(BsonInt64(0)))
        // For example, url "a/b" is stored as "/a/b" with enabled true, lastModified set to now,
        // and owner set to the current user's id.
        add     <- Some(ETLRecord("url" -> addSlash(url),
                             "location" -> default,
                             "chainset" -> chainset,
                             "chain" -> chain,
                             "statusCode" -> code,
                             "enabled" -> true,
                             "expireAt" -> expiry,
                             "lastModified" -> BsonDateTime(System.currentTimeMillis()),
                             "owner" -> cxt.user.id))
      yield add
    optAdd.toRight(s"No URL available in ${info.urlField}")

  def addSlash(url: String): String = if url.startsWith("/") then url else "/" + url

  // Expiry can be a relative offset of the form '+' n ('d' | 'h'), added to the current time,
  // a local date string, milliseconds from The Epoch, or a BSON date.
  // Zero milliseconds means no expiry.
  def fixExpireFormat(doc: ETLRecord): Either[String, ETLRecord] =
    // A missing field or any other BSON type, such as BsonInt32, is rejected here.
    doc.get[BsonValue]("expireAt") match
      case Some(expireAt: BsonInt64) =>
        handleExpireAtLong(doc, expireAt.getValue)
      case Some(expireAt: BsonString) =>
        handleExpireAtString(doc, expireAt.getValue)
      case Some(expireAt: BsonDateTime) =>
        handleExpireAtDate(doc, expireAt.getValue)
      case other =>
        Left(s"Unable to read expireAt: $other")

  def handleExpireAtLong(doc: ETLRecord, expireTime: Long): Either[String, ETLRecord] =
    // Zero leaves the BsonInt64(0) in place; any other future value is rewritten as a
    // BsonDateTime.
    if expireTime == 0 then Right(doc)
    else if expireTime < System.currentTimeMillis() then Left("Expiry is in the past")
    else Right(updated(doc, expireTime))

  def handleExpireAtString(doc: ETLRecord, expireAt: String): Either[String, ETLRecord] =
    if expireAt.startsWith("+") then handleExpireAtRelative(doc, expireAt)
    else handleExpireAtDMY(doc, expireAt)

  def handleExpireAtDMY(doc: ETLRecord, expireAt: String): Either[String, ETLRecord] =
    import java.time.*
    // An ISO date such as "2030-01-15" becomes midnight in the server's zone, converted to epoch
    // milliseconds, and is then rejected if it is already past.
    Try(LocalDate.parse(expireAt))
      .map(_.atStartOfDay(ZoneId.systemDefault()))
      .toEither
      .left.map(_.toString)
      .flatMap(ts => handleExpireAtDate(updated(doc, ts.toEpochSecond * 1000), ts.toEpochSecond * 1000))

  def handleExpireAtRelative(doc: ETLRecord, expireAt: String): Either[String, ETLRecord] =
    val now = System.currentTimeMillis()
    expireAt match
      // "+2h" becomes now + 2 × 3,600,000 ms; the regex only admits d or h, so multiplier's 0 case
      // is never reached from here.
      case OffsetRegEx(value, units) => Right(updated(doc, now + value.toInt * multiplier(units)))
      case other                     => Left(s"Invalid offset: $other")

  def updated(doc: ETLRecord, expireAt: Long): ETLRecord =
    doc.updated("expireAt", BsonDateTime(expireAt))

  def multiplier(units: String): Long =
    units match
      case "d" => dayMillis
      case "h" => hourMillis
      case _   => 0

  def handleExpireAtDate(doc: ETLRecord, expireAt: Long): Either[String, ETLRecord] =
    if expireAt < System.currentTimeMillis() then Left("Expiry is in the past")
    else Right(doc)

  def validateURL(doc: ETLRecord): Either[String, ETLRecord] =
    doc.get[BsonString]("url") match
      // This also rejects an empty source URL, because addSlash turns "" into "/".
      case Some(url) if url.getValue.endsWith("/") =>
        Left("Disallowed URL")
      case Some(url) if url.getValue.exists(Disallowed.contains(_)) =>
        Left("URL contains disallowed character")
      case Some(_) =>
        Right(doc)
      case _ =>
        Left("Unable to read URL")

  /**
   * The steps short-circuit on the first Left, so an invalid record is logged and nothing is
   * written.
   */
  def doAdd(cxt: Context, info: Info, doc: ETLRecord): Task[Unit] =
    val finalRec =
      for
        doc2 <- buildETLRecord(cxt, info, doc)
        doc3 <- validateURL(doc2)
        doc4 <- fixExpireFormat(doc3)
      yield doc4
    finalRec match
      case Right(rec) => upsert(cxt, rec)
      case Left(err)  => cxt.logT(LogMessage.Error(err))

  def upsert(cxt: Context, rec: ETLRecord): Task[Unit] =
    for
      // The query is wrapped inside the collection effect, so toptdoc is itself a Task that is run
      // on the next line.
      toptdoc <- cltnT.map(_.findO(CodexFilter.Eq("url", rec("url"))).firstOptionL)
      optdoc  <- toptdoc
      _       <- optdoc match
                   case Some(doc) =>
                     // The stored _id is reused because rec carries none, so the replacement keeps
                     // the document's identity.
                     val id = doc("_id")
                     cxt.logT(LogMessage.Debug(s"Replacing redirect $id")) >>
                     cltnT.flatMap(_.replaceOneT(CodexFilter.Eq("_id", id), rec)).map(_ => ())
                   case None =>
                     // A new redirect gets a random UUID string as its _id.
                     val uuid = java.util.UUID.randomUUID.toString
                     cxt.logT(LogMessage.Debug(s"Inserting new redirect")) >>
                     cltnT.flatMap(_.insertOneT(rec.updated("_id" -> uuid))).map(_ => ())
    yield ()
