/*
 * Fills the cells of a layout band with data from one record. renderBand converts the record to
 * JSON once, then sends each cell through renderCell, which chooses a renderer by the cell's
 * "cellType" string. Field cells become labels holding the formatted record value. Rich-text cells
 * have their html filled from the JSON, and image cells get their http(s) or file URL replaced by
 * an inline base64 data URL. Every renderer returns Right with the new cell or Left with a
 * LogMessage, and any Left removes the cell from the band.
 */
package ambience.layout

import ambience.bson.BsonETL
import ambience.etl.{Builder, ETLRecord}
import ambience.module.CalendarChoice
import com.alvator.arch.{ARM, Crypt, LogMessage, LoggingHelper2, MimeInfo}
import com.alvator.coredata.Format
import com.alvator.json.JsonLens
import com.alvator.mongodb.BsonTransform
import com.alvator.webserver.I18N
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import monocle.Optional
import org.mongodb.scala.bson.BsonString
import com.alvator.arch.enrichInputStream
import com.alvator.arch.enrichFile
import scala.util.{Failure, Success, Try}

object RenderLayout extends LoggingHelper2:
  /**
   * These lenses read string members of a cell's content JSON; getOption gives None when the
   * member is absent or not a string.
   */
  val CellTypeLens: Optional[Json, String] = JsonLens.root.cellType.string
  val FieldType = CellType("basic.field")
  val FieldLens: Optional[Json, String] = JsonLens.root.field.string
  val FormatLens: Optional[Json, String] = JsonLens.root.format.string
  val ImageType = CellType("basic.image")
  val URLLens: Optional[Json, String] = JsonLens.root.url.string
  val RichTextType = CellType("basic.rich")
  val RichTextLens: Optional[Json, String] = JsonLens.root.html.string

  def getCellType(c: Cell): Option[CellType] = CellTypeLens.getOption(c.content.json).map(CellType(_))

  def renderBand(cxt: Builder.Context, band: Band, doc: ETLRecord): Task[Band] =
    import cxt.given

    val json = BsonTransform.toJson(doc.toBsonDocument)

    // A real message is logged through logT, and ignoreElements emits nothing, so the cell
    // disappears either way; LogMessage.None disappears without a log entry.
    def renderCell(cell: Cell): Observable[Cell] = this.renderCell(cxt, cell, doc, json) match
      case Right(cell2)          => Observable.now(cell2)
      case Left(LogMessage.None) => Observable.empty[Cell]
      case Left(msg)             => Observable.fromTask(cxt.logT(msg)).ignoreElements

    // Monix flatMap concatenates, so the surviving cells keep their original order.
    val newCells: Task[List[Cell]] = Observable.fromIterable(band.cells).flatMap(renderCell).toListL
    newCells.map(cs => band.copy(cells = cs.toVector))

  def renderCell(cxt: Builder.Context, cell: Cell, doc: ETLRecord, json: Json): Either[LogMessage, Cell] =
    // An unknown cellType and a cell with no cellType both come back unchanged.
    getCellType(cell).map {
      case FieldType => this.renderField(cxt, cell, doc)
      case ImageType => this.renderImage(cxt, cell, json)
      case RichTextType => this.renderRichText(cxt, cell, json)
      case _ => Right(cell)
    }.getOrElse(Right(cell))

  def renderField(cxt: Builder.Context, cell: Cell, doc: ETLRecord): Either[LogMessage, Cell] =
    val ret = for
      field <- FieldLens.getOption(cell.content.json)
      format <- FormatLens.getOption(cell.content.json)
    yield
      // The calendar follows the record's "i18nLanguage" member, falling back to
      // CalendarChoice.Default.
      val calendar = doc.get[BsonString]("i18nLanguage").map(bs => I18N.Language(bs.getValue)).map(CalendarChoice.getCalendar).getOrElse(CalendarChoice.Default)
      // A field missing from the record formats as an empty string instead of failing.
      val value = BsonETL.get(doc, field).getOrElse(BsonString(""))
      val text = BsonFormat(format)(using Format.Context(calendar))(value)
      // deepMerge lays these values over the old content, so
      // {"cellType":"basic.field","field":"f","format":"x"} becomes a basic.label that keeps field
      // and format and gains text.
      val newValues = Json.obj("cellType" -> Json.fromString("basic.label"), "text" -> Json.fromString(text))
      cell.withContentJson(cell.content.json.deepMerge(newValues))

    // A cell lacking field or format is dropped silently.
    ret.toRight(LogMessage.None)

  def renderImage(cxt: Builder.Context, cell: Cell, json: Json): Either[LogMessage, Cell] =
    import cxt.given

    val ret = for
      rawUrl <- URLLens.getOption(cell.content.json).toRight(LogMessage.None)
      // Placeholders are filled from the record before the scheme is checked, so the scheme itself
      // may come from data.
      url = LayoutUtil.substituteFromJson(rawUrl, json)
      ret <- url match
        // The prefix test is case-sensitive; "HTTPS:" or "ftp:" falls to the last case and the
        // cell is dropped.
        case u if u.startsWith("http:") || u.startsWith("https:") => buildHttpData(cxt, cell, json, url)
        case u if u.startsWith("file:") => buildFileData(cxt, cell, json, url)
        case _ => Left(LogMessage.None) // Should return cell from above as is???!!!
    yield ret

    ret

  def renderRichText(cxt: Builder.Context, cell: Cell, json: Json): Either[LogMessage, Cell] =
    RichTextLens.getOption(cell.content.json)
      .map(rich => {
        val html = LayoutUtil.substituteFromJson(rich, json)
        val newValues = Json.obj("html" -> Json.fromString(html))
        cell.withContentJson(cell.content.json.deepMerge(newValues))
      })
    .toRight(LogMessage.None)

  // Downloads the URL from a public host and inlines it as a base64 data URL
  def buildHttpData(cxt: Builder.Context, cell: Cell, json: Json, url: String): Either[LogMessage, Cell] =
    import cxt.given

    Try(ARM.run { arm =>
      // This check runs inside the Try, so an unresolvable or non-public host becomes an Error
      // naming the URL.
      if !isPublicHost(url) then throw new java.io.IOException("the host is local or private")
      val bytes = enrichInputStream(arm.manage(new java.net.URL(url).openStream())).contents
      val ext = url.substring(url.lastIndexOf(".") + 1)
      val mimeType = MimeInfo.extensions.get(ext).map(_.value).getOrElse("")
      // Line breaks are stripped from the encoder output so the data URL is one line.
      val newURL = "data:" + mimeType + ";base64," + Crypt.encode(bytes).replace("\r", "").replace("\n", "")
      val newValues = Json.obj("url" -> Json.fromString(newURL))
      cell.withContentJson(cell.content.json.deepMerge(newValues))
    }) match
      case Success(newCell) => Right(newCell)
      case Failure(ex) => Left(LogMessage.Error(s"Can't read URL $url: " + ex))

  // Reads a local file below the working directory and inlines it as a base64 data URL
  def buildFileData(cxt: Builder.Context, cell: Cell, json: Json, url: String): Either[LogMessage, Cell] =
    import cxt.given

    val t = Try {
      val file = new java.io.File(url.stripPrefix("file:"))
      // A relative path resolves against the working directory.
      if isAccessibleFile(file) then
        val ext = url.substring(url.lastIndexOf(".") + 1)
        val mimeType = MimeInfo.extensions.get(ext).map(_.value).getOrElse("")
        val newURL = "data:" + mimeType + ";base64," + Crypt.encode(enrichFile(file).data).replace("\r", "").replace("\n", "")
        val newValues = Json.obj("url" -> Json.fromString(newURL))
        Right(cell.withContentJson(cell.content.json.deepMerge(newValues)))
      else Left(LogMessage.Error(s"Can't read file $url from outside the Ambience subtree"))
    }

    t match
      // A Left built inside the Try passes through unchanged; only thrown exceptions become the
      // "Can't read URL" message.
      case Success(newCell) => newCell
      case Failure(ex) => Left(LogMessage.Error(s"Can't read URL $url: " + ex))

  def isAccessibleFile(file: java.io.File): Boolean =
    // Canonical paths resolve ".." and symlinks, and Path.startsWith compares whole components, so
    // "/app2" is not inside "/app".
    val currentDir = new java.io.File(".").getCanonicalFile.toPath
    file.getCanonicalFile.toPath.startsWith(currentDir)

  def isPublicHost(url: String): Boolean =
    // Every resolved address must pass. The mask makes the last test match a first byte of 0xfc or
    // 0xfd. An unknown host throws here, and buildHttpData's Try catches it.
    java.net.InetAddress.getAllByName(new java.net.URL(url).getHost).forall(a =>
      !(a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress || a.isAnyLocalAddress || (a.getAddress.head & 0xfe) == 0xfc))
