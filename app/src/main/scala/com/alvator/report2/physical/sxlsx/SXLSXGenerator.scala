/*
 * Turns logical report pages into sheets of a streamed POI workbook, one sheet per renderPage
 * call. Each call builds a Sheet, walks the page header, body parts and footer, and moves the
 * sheet's x/y cursor so that each element lands at its place. The sheet is then rendered and kept
 * in pages, and close writes the whole workbook to the output stream. The print header and footer
 * are applied inside renderPage, so they must be set before pages are rendered.
 */
package com.alvator.report2.physical.sxlsx

import java.awt.image.BufferedImage
import java.io.{ IOException, OutputStream }

import scala.collection.mutable.{ ArrayBuffer, HashMap }
import scala.jdk.CollectionConverters._

import org.apache.poi.xssf.streaming._

import com.alvator.arch._
import com.alvator.arch.param.Template
import com.alvator.report2.logical.model._
import com.alvator.report2.physical.ImageUtil
import com.alvator.report2.physical.xlsx.{ PrintText, XLSXGenerator }
import com.alvator.report2.util._
import com.alvator.ui._

/**
 * Converts a logical report into XLSX report
 */

class SXLSXGenerator(
  val report:     LogicalReport,
  os:             OutputStream,
  val multiplier: Int
) extends LoggingHelper2 {

  import CellStyleManager._
  import XLSXGenerator._

  /**
   * Used only for logical Image elements; Glint and SVG elements supply their own resolution.
   */
  private var _imageResolution = ImageResolution
  private var _snap = false
  private var _forceNumbersAsText = false
  private var _lockCells = false
  private var _printHeader = ""
  private var _printFooter = ""

  private val pages = ArrayBuffer[Sheet]()
  /**
   * Holds the "#", "##" and "@" page-number tokens for the page being rendered, and is overwritten
   * on each renderPage; substitute reads it directly, so it throws if called before any page is
   * rendered.
   */
  private val lookup = HashMap[String, String]()
  private val cellStyleManager = new CellStyleManager(this)
  private val fontManager = new FontManager(this)

  log.info("Using Streamed XLSX Generator")

  /**
   * SXSSFWorkbook keeps only the last RetainRows rows of each sheet in memory and flushes older
   * rows to temporary files.
   */
  val workbook = new SXSSFWorkbook(RetainRows)

  def getFontManager() = fontManager

  def getCellFormat(style: CellStyle) = cellStyleManager.getCellStyle(style)

  def setSnap(snap: Boolean): Unit = {
    _snap = snap
  }

  def getSnapValue() = if (_snap) BigSnap else NoSnap

  /** This method sets image resolution (dpi) */
  def setImageResolution(dpi: Int): Unit = {
    _imageResolution = dpi
  }

  /** Sets whether numbers are written as text */
  def setForceNumbersAsText(force: Boolean): Unit = {
    _forceNumbersAsText = force
  }

  def isForceNumbersAsText = _forceNumbersAsText

  def isLockCells = _lockCells

  def setLockCells(lock: Boolean): Unit = {
    _lockCells = lock
  }

  def setPrintHeaderFooter(printHeader: String, printFooter: String): Unit = {
    _printHeader = printHeader
    _printFooter = printFooter
  }

  def getPageCount = pages.size

  /**
   * Page-number tokens are set first so that any text rendered for this page can substitute them.
   */
  def renderPage(page: Page): Unit = {
    lookup.put("#", Integer.toString(page.getPageNumber))
    lookup.put("##", Integer.toString(page.getPageCount))
    lookup.put("@", s"${page.getPageNumber} of ${page.getPageCount}")
    val ps = page.getPageSetup
    val sheet = new Sheet(this, getTitle(page), ps)
    setupPrintHeaderFooter(sheet)
    Option(page.getPageHeader) foreach { ph =>
      renderElements(sheet, ph)
    }
    val body = page.getBody
    body.getBodyPartList.asScala foreach { bp =>
      renderElements(sheet, bp)
    }
    Option(page.getPageFooter) foreach { pf =>
      // This places the footer at the page's bottom margin whatever the body's height: with height
      // 800, bottom 40 and footer height 60, y is 700 and the cursor moves by 700 minus its
      // current y.
      val y = ps.getHeight - ps.getBottom - pf.getHeight
      sheet.offsetY(y - sheet.getY)
      renderElements(sheet, pf)
    }
    // The sheet is added to pages only after it renders, so getPageCount and the default title
    // numbering count only rendered sheets.
    try {
      sheet.render()
      pages += sheet
    } catch {
      case ex: Exception =>
        log.error(s"Error rendering sheet: $ex", ex)
        throw new IOException(s"Error rendering sheet: $ex", ex)
    }
  }

  /**
   * PrintText splits each text into left, center and right parts, and only the parts present are
   * set on the sheet.
   */
  def setupPrintHeaderFooter(sheet: Sheet): Unit = {
    val h = new PrintText(_printHeader.trim)
    val header = sheet.sheet.getHeader
    h.struct.left foreach { header.setLeft(_) }
    h.struct.center foreach { header.setCenter(_) }
    h.struct.right foreach { header.setRight(_) }
    val f = new PrintText(_printFooter.trim)
    val footer = sheet.sheet.getFooter
    f.struct.left foreach { footer.setLeft(_) }
    f.struct.center foreach { footer.setCenter(_) }
    f.struct.right foreach { footer.setRight(_) }
  }

  /**
   * Dispose still runs if write fails, and close still runs if dispose fails.
   */
  def close(): Unit = {
    try workbook.write(os)
    finally {
      try workbook.dispose()
      finally workbook.close()
    }
  }

  /**
   * Every column starts at the same y because offsetY(-colHeight) moves back up after each one,
   * and x advances by width plus spaceAfter for every column but the last. Afterwards x is
   * restored and y moves down by the tallest column, so heights 100 and 150 move y by 150.
   */
  protected def renderElements(sheet: Sheet, holder: LogicalElementHolder): Unit = {
    holder match {
      case c: Columns =>
        var maxHeight = 0
        val x = sheet.getX
        val it = c.getColumnIterator
        while (it.hasNext) {
          val col = it.next
          val colHeight = renderColumn(sheet, col)
          maxHeight = Math.max(maxHeight, colHeight)
          if (it.hasNext) {
            val width = col.getWidth + col.getSpaceAfter
            sheet.offsetX(width)
          }
          sheet.offsetY(-colHeight)
        }
        sheet.offsetX(x - sheet.getX)
        sheet.offsetY(maxHeight)
      case _ =>
        // Top-level elements have no enclosing rectangle, so they take their position from
        // themselves.
        holder.getLogicalElementList.asScala foreach { renderElement(sheet, _, null) }
        sheet.offsetY(holder.getHeight)
    }
  }

  /**
   * renderElements already moves the cursor by each part's height, so only spaceAfter is added
   * here; the return value counts both.
   */
  protected def renderColumn(sheet: Sheet, column: Column): Int = {
    var totalHeight = 0
    column.getBodyPartList.asScala foreach { bp =>
      renderElements(sheet, bp)
      val height = bp.getHeight + bp.getSpaceAfter
      sheet.offsetY(bp.getSpaceAfter)
      totalHeight += height
    }
    totalHeight
  }

  protected def renderElement(sheet: Sheet, e: LogicalElement, enclosingRect: Rectangle): Unit = {
    e match {
      case rc: Rectangle =>
        // An empty rectangle is drawn only when it has a visible background (alpha above 0) or a
        // border style.
        if (rc.getLogicalElementCount == 0) {
          val c = StandardColor.lookup(rc.getBackgroundColor)
          if (c.getAlpha > 0 || rc.getBorderStyle != null) {
            sheet.add(new com.alvator.report2.physical.sxlsx.Rectangle(rc))
          }
        } else {
          // When the first child is Text, the whole rectangle becomes one Text cell. Otherwise
          // each child is rendered with rc as its enclosing rectangle, which then gives the
          // child's position.
          rc.getLogicalElement(0) match {
            case _: Text => sheet.add(new com.alvator.report2.physical.sxlsx.Text(rc))
            case _       => rc.getLogicalElementList.asScala foreach { renderElement(sheet, _, rc) }
          }
        }
      case _ => renderOther(sheet, e, enclosingRect)
    }
  }

  protected def renderOther(sheet: Sheet, e: LogicalElement, enclosingRect: Rectangle): Unit = {
    // position comes from the enclosing rectangle if there is one, else from the element itself
    def getPosition[T](f: Rectangle => T, g: LogicalElement => T) = Option(enclosingRect).map(f).getOrElse(g(e))
    val left = getPosition(_.getLeft, _.getLeft)
    val top = getPosition(_.getTop, _.getTop)
    val width = getPosition(_.getWidth, _.getWidth)
    val height = getPosition(_.getHeight, _.getHeight)
    e match {
      case i: com.alvator.report2.logical.model.Image =>
        // A cast of null yields null and so None, which falls through to loading from the picture
        // path.
        val actualImage = Option(i.getImage.asInstanceOf[BufferedImage]) orElse {
          Option(ImageLoader.loadFromPath(i.getPicture)) map { raw => asBufferedImage(raw) }
        }
        actualImage match {
          case Some(ai) =>
            // Stores the loaded image on the element so later renders can reuse it.
            i.setImage(ai)
            val img = new com.alvator.report2.physical.sxlsx.Image(left, top, width, height)
            img.setImage(ImageUtil.getImage(enclosingRect, i, _imageResolution))
            sheet.add(img)
          case _ => log.warn(s"image is null for ${i.getPicture}")
        }
      case g: Glint =>
        val img = new com.alvator.report2.physical.sxlsx.Image(left, top, width, height)
        // Glint and SVG elements with no size or no positive resolution are dropped without a
        // message.
        if (g.getWidth > 0 && g.getHeight > 0) {
          val imageResolution = g.getImageResolution
          if (imageResolution > 0) {
            img.setImage(ImageUtil.getImage(g, imageResolution))
            sheet.add(img)
          }
        }
      case v: SVG =>
        val img = new com.alvator.report2.physical.sxlsx.Image(left, top, width, height)
        if (v.getWidth > 0 && v.getHeight > 0) {
          val imageResolution = v.getImageResolution
          if (imageResolution > 0) {
            img.setImage(ImageUtil.getImage(enclosingRect, v, imageResolution))
            sheet.add(img)
          }
        }
      case _ =>
    }
  }

  /**
   * Images that are not already buffered are painted onto a new ARGB image of the same size.
   */
  private def asBufferedImage(raw: java.awt.Image): BufferedImage = raw match {
    case bi: BufferedImage => bi
    case _ =>
      val bi = new BufferedImage(raw.getWidth(null), raw.getHeight(null), BufferedImage.TYPE_INT_ARGB)
      val g = bi.getGraphics
      g.drawImage(raw, 0, 0, null)
      g.dispose
      bi
  }

  private def getTitle(page: Page): String = {
    val title = page.getName match {
      case a if !StringUtil.isEmpty(a) => a
      case _ =>
        val ext = s" Page ${getPageNo()}"
        // The caption is cut so that it fits 31 characters with the suffix: " Page 3" is 7
        // characters, so the caption keeps at most 24.
        trim(report.getCaption, 31 - ext.length) + ext
    }
    // This also trims named pages to 31 characters.
    ensureNameHasValidChars(title)
  }

  /**
   * The page being rendered is not yet in pages, hence the plus one.
   */
  private def getPageNo() = pages.size + 1

  def substitute(s: String): String = {
    val s2 = s
      .replace("${#}", lookup("#"))
      .replace("${##}", lookup("##"))
      .replace("${@}", lookup("@"))
    // Placeholders still left after the three fixed tokens are resolved through lookup.lift; on
    // failure the original s is returned, without even the fixed tokens replaced.
    try Template(s2).substitute(lookup.lift)
    catch {
      case ex: Exception =>
        log.error(s"Error in substitution of: $s", ex)
        s
    }
  }

  private def trim(s: String, len: Int): String =
    if (s.length > len) s.substring(0, len) else s

  /**
   * Each listed character becomes an underscore before the name is cut to 31 characters.
   */
  private def ensureNameHasValidChars(name: String): String = trim(
    name
      .replace('/', '_')
      .replace('\\', '_')
      .replace('?', '_')
      .replace('*', '_')
      .replace('[', '_')
      .replace(']', '_')
      .replace(':', '_')
      .replace('{', '_'),
    31
  )
}
