/*
 * Turns a logical report into an XLSX workbook, one worksheet per rendered page, and writes it to
 * the given stream. The companion object reads the defaults once from the "elixir.rml.xlsx" config
 * block. Callers set options through the setters, call renderPage for each page, and then call
 * close. renderPage stores page-number tokens for substitute, then walks the page header, body
 * parts and footer through renderElements. renderElements moves the sheet's cursor and hands each
 * element to a physical Rectangle, Text or Image that is added to the sheet.
 */
package com.alvator.report2.physical.xlsx

import java.awt.{Image => AwtImage}
import java.awt.image.BufferedImage
import java.io.{IOException, OutputStream}

import com.alvator.ui.StandardColor
import scala.jdk.CollectionConverters._
import scala.collection.mutable
import com.alvator.arch.{Elixir, StringUtil, SystemConfig}
import com.alvator.arch.param.Template
import com.alvator.report2.logical.model.{Column, Columns, LogicalElement, LogicalElementHolder, LogicalReport, Page}
import com.alvator.report2.physical.ImageUtil
import com.alvator.report2.physical.xlsx.CellStyleManager.CellStyle
import com.alvator.report2.util.ImageLoader

import org.apache.poi.xssf.usermodel._

import com.alvator.arch.LoggingHelper2

import com.typesafe.config._

/**
 * These values are read when the object is first used; a missing key makes getInt or getString
 * throw a ConfigException.
 */
object XLSXGenerator {
  val systemConfig: SystemConfig = Elixir.get(classOf[SystemConfig])

  val config: Config = systemConfig.config
  val xlsxConfig: Config = config.getConfig("elixir.rml.xlsx")
  
  val ImageResolution: Int = xlsxConfig.getInt("image-resolution")
  val BigSnap: Int = xlsxConfig.getInt("big-snap")
  val NoSnap: Int = xlsxConfig.getInt("no-snap")
  val RetainRows: Int = xlsxConfig.getInt("retain-rows")
  val Mode: String = xlsxConfig.getString("mode")
  val DefaultPrintHeader: String = xlsxConfig.getString("print-header")
  val DefaultPrintFooter: String = xlsxConfig.getString("print-footer")
}

class XLSXGenerator(val report: LogicalReport, os: OutputStream, val multiplier: Int) extends LoggingHelper2 {
  private var _imageResolution: Int = XLSXGenerator.ImageResolution
  /**
   * Chooses between BigSnap and NoSnap in getSnapValue.
   */
  private var _snap = false
  private var _forceNumbersAsText = false
  private var _lockCells = false
  private var _printHeader: String = ""
  private var _printFooter: String = ""
  
  /**
   * Holds only sheets whose render succeeded, so its size drives both getPageCount and the next
   * default page number.
   */
  private val pages = mutable.ArrayBuffer[Sheet]()
  /**
   * Holds the "#", "##" and "@" tokens, overwritten by each renderPage call and read by
   * substitute.
   */
  private val lookup = mutable.HashMap[String, String]()
  private val cellStyleManager = new CellStyleManager(this)
  private val fontManager = new FontManager(this)
  /*
   * XSSF objects
   */
  val workbook = new XSSFWorkbook()
  val dataFormat = workbook.createDataFormat

  def getFontManager = fontManager

  def getCellFormat(style: CellStyle):XSSFCellStyle = cellStyleManager.getCellStyle(style)
  def getDataFormat(formatString: String):Short = dataFormat.getFormat(formatString)

  def setSnap(snap: Boolean): Unit = {
    _snap = snap; 
  }
  
  def getSnapValue: Int = {
    if (_snap) XLSXGenerator.BigSnap else XLSXGenerator.NoSnap;
  }

  def setImageResolution(dpi: Int): Unit = {
    _imageResolution = dpi; 
  }
  
  def setForceNumbersAsText(force: Boolean): Unit = {
    _forceNumbersAsText = force;
  }
  
  def isForceNumbersAsText = _forceNumbersAsText
  
  def isLockCells = _lockCells
  
  def setLockCells(lock: Boolean): Unit = {
    _lockCells = lock
  }
  
  def setPrintHeaderFooter(printHeader: String, printFooter: String): Unit = {
    _printHeader = printHeader;
    _printFooter = printFooter;
  }
  
  def getPageCount: Int = pages.size
  
  /**
   * For page 2 of 5, the lookup holds "#" as 2, "##" as 5 and "@" as "2 of 5".
   */
  def renderPage(page: Page): Unit = {
    /* set dynamic context */
    lookup.put("#", String.valueOf(page.getPageNumber))
    lookup.put("##", String.valueOf(page.getPageCount))
    lookup.put("@", page.getPageNumber + " of " + page.getPageCount)

    /* set up page setup for this page */
    val ps = page.getPageSetup
    val sheet = new Sheet(this, getTitle(page), ps)

    setupPrintHeaderFooter(sheet)

    Option(page.getPageHeader).foreach(ph => {
      renderElements(sheet, ph)
    })
    
    page.getBody.getBodyPartList.asScala.foreach(bp => {
      renderElements(sheet, bp)
    })
    
    Option(page.getPageFooter).foreach(pf => {
      // Places the footer at the bottom margin: with height 842, bottom 36 and footer height 50, y
      // is 756, and a cursor at 300 moves down by 456.
      val y = ps.getHeight - ps.getBottom - pf.getHeight
      sheet.offsetY(y - sheet.getY())
      renderElements(sheet, pf)
    })
      
    // A failed sheet is not added to pages, and the error is rethrown as an IOException.
    try {
      sheet.render()
      pages += sheet
    } catch {
      case ex: Exception =>
        log.error("Error rendering sheet: " + ex, ex)
        throw new IOException("Error rendering sheet: " + ex, ex)
    }
  }

  /**
   * PrintText splits each trimmed text into left, center and right parts; only the parts that are
   * present are set on the sheet.
   */
  def setupPrintHeaderFooter(sheet: Sheet): Unit = {
    val h = new PrintText(_printHeader.trim)
    val header = sheet.sheet.getHeader
    h.struct.left.foreach(x => header.setLeft(x))
    h.struct.center.foreach(x => header.setCenter(x))
    h.struct.right.foreach(x => header.setRight(x))

    val f = new PrintText(_printFooter.trim)
    val footer = sheet.sheet.getFooter
    f.struct.left.foreach(x => footer.setLeft(x))
    f.struct.center.foreach(x => footer.setCenter(x))
    f.struct.right.foreach(x => footer.setRight(x))
  }
  
  /**
   * The workbook is closed even when writing to the stream fails.
   */
  def close(): Unit = {
    try workbook.write(os)
    finally workbook.close()
  }

  protected def renderElements(sheet: Sheet, holder: LogicalElementHolder): Unit = {
    holder match {
      // Every column starts at the same top. After each column the cursor moves back up by that
      // column's height, and x advances by width plus space after, except after the last column.
      // Afterwards x is restored and y advances by the tallest column, so heights 40 and 60 leave
      // the cursor 60 lower.
      case cols: Columns =>
        var maxHeight = 0
        val x = sheet.getX()
        val it = cols.getColumnIterator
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
        sheet.offsetX(x - sheet.getX())
        sheet.offsetY(maxHeight)
      case _ =>
        // Elements are placed by their own coordinates, so the cursor only advances by the
        // holder's height once all of them are added.
        holder.getLogicalElementList.asScala.foreach(e => renderElement(sheet, e, null))
        sheet.offsetY(holder.getHeight)
    }
  }

  /**
   * renderElements already advances each body part's height, so only the space after is added
   * here, while the returned total counts both.
   */
  protected def renderColumn(sheet: Sheet, column: Column): Int = {
    var totalHeight = 0

    column.getBodyPartList.asScala.foreach(bp => {
      renderElements(sheet, bp)
      val height = bp.getHeight + bp.getSpaceAfter
      sheet.offsetY(bp.getSpaceAfter)
      totalHeight += height
    })
       
    totalHeight
  }

  protected def renderElement(sheet: Sheet, e: LogicalElement, enclosingRect: com.alvator.report2.logical.model.Rectangle): Unit = {
    e match {
      case rc: com.alvator.report2.logical.model.Rectangle =>
        // An empty rectangle is kept only if its background is not fully transparent or it has a
        // border style.
        if (rc.getLogicalElementCount == 0) {
          val c = StandardColor.lookup(rc.getBackgroundColor)
          if (c.getAlpha <= 0 && rc.getBorderStyle == null) {
            // ignore this one
          } else {
            sheet.add(new com.alvator.report2.physical.xlsx.Rectangle(rc))
          }
        } else {
          // When the first child is Text, the whole rectangle becomes one Text; otherwise each
          // child is rendered inside this rectangle.
          rc.getLogicalElement(0) match {
            case child: com.alvator.report2.logical.model.Text =>
              sheet.add(new Text(rc))
            case _ =>
              rc.getLogicalElementList.asScala.foreach(child => renderElement(sheet, child, rc))
          }
        }
      case _ =>
        renderOther(sheet, e, enclosingRect)
    }
  }

  protected def renderOther(sheet: Sheet, e: LogicalElement, enclosingRect: com.alvator.report2.logical.model.Rectangle): Unit = {
    // An enclosing rectangle, when given, supplies the position and size instead of the element's
    // own.
    val (left, top, width, height) = Option(enclosingRect)
      .map(rc => (rc.getLeft, rc.getTop, rc.getWidth, rc.getHeight))
      .getOrElse((e.getLeft, e.getTop, e.getWidth, e.getHeight))

    e match {
      case im: com.alvator.report2.logical.model.Image =>
        // Uses the image already on the element, otherwise loads it from the picture path, and
        // stores the result back on the element.
        val actualImage = Option(im.getImage.asInstanceOf[BufferedImage])
          .orElse(Option(ImageLoader.loadFromPath(im.getPicture)).map(raw => asBufferedImage(raw)))

        actualImage match {
          case Some(ai) =>
            im.setImage(ai)
            val img = new Image(left, top, width, height)
            img.setImage(ImageUtil.getImage(enclosingRect, im, _imageResolution))
            sheet.add(img)
          case None =>
            log.warn("image is null for " + im.getPicture)
        }

      case glint: com.alvator.report2.logical.model.Glint =>
        val img = new Image(left, top, width, height)
        // Glint and SVG elements are skipped when their width or height is zero or their
        // resolution is not positive.
        if(glint.getWidth > 0 && glint.getHeight > 0) {
          val imageResolution = glint.getImageResolution
          if (imageResolution > 0) {
            img.setImage(ImageUtil.getImage(glint, imageResolution))
            sheet.add(img)
          }
        }

      case svg: com.alvator.report2.logical.model.SVG =>
        val img = new Image(left, top, width, height)
        if(svg.getWidth > 0 && svg.getHeight > 0) {
          val imageResolution = svg.getImageResolution
          if (imageResolution > 0) {
            img.setImage(ImageUtil.getImage(enclosingRect, svg, imageResolution))
            sheet.add(img)
          }
        }

      case _ =>
    }
  }

  private def asBufferedImage(raw: AwtImage): BufferedImage = {
    raw match {
      case bi: BufferedImage => bi
      case _ =>
        /* Convert raw image to a buffered image */
        val bi = new BufferedImage(raw.getWidth(null), raw.getHeight(null), BufferedImage.TYPE_INT_ARGB)
        val g = bi.getGraphics
        g.drawImage(raw, 0, 0, null)
        g.dispose()
        bi
    }
  }

  private def getTitle(page: Page): String = {
    val name = page.getName

    // Without a page name, the title becomes the caption plus " Page n". For page 3 the suffix "
    // Page 3" has 7 characters, so the caption is cut to 24 and the title fits Excel's
    // 31-character limit.
    val title = if (StringUtil.isEmpty(name)) {
      val ext = " Page " + getPageNo()
      trim(report.getCaption, 31 - ext.length) + ext
    } else name

    ensureNameHasValidChars(title)
  }

  private def getPageNo(): Int = pages.size + 1

  /**
   * Call this only after renderPage, because lookup("#") throws NoSuchElementException outside the
   * try when the key is absent. If Template fails, the unsubstituted input is returned.
   */
  def substitute(s: String): String = {
    val s2 = s.replace("${#}",
      lookup("#"))
      .replace("${##}",
        lookup("##"))
      .replace("${@}",
      lookup("@"))
    try {
      Template(s2).substitute(lookup.lift)
    } catch {
      case ex: Exception =>
        log.error("Error in substitution of: " + s, ex)
        s
    }
  }

  private def trim(s: String, len: Int): String = if (s.length > len) s.substring(0, len) else s

  /**
   * Replaces each of these characters with an underscore, then cuts the name to 31 characters.
   */
  private def ensureNameHasValidChars(name: String): String = {
    val simple = name
      .replace('/', '_')
      .replace('\\', '_')
      .replace('?', '_')
      .replace('*', '_')
      .replace('[', '_')
      .replace(']', '_')
      .replace(':', '_')
      .replace('{', '_')
    trim(simple, 31)
  }
}
