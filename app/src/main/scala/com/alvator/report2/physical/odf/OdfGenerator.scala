/*
 * Turns a laid-out logical report into ODF spreadsheet output, one sheet per page. renderPage sets
 * the page-number variables, builds a sheet titled from the page name or report caption, and walks
 * the header, body parts and footer through renderElements. renderElements moves the sheet's
 * cursor and sends each element, by type, to a rectangle, text or image object. Each finished
 * sheet is rendered into the shared render context and saved. close ends the output after the last
 * page.
 */
package com.alvator.report2.physical.odf

//...................................... IMPORTS ....................................

import java.awt.Graphics
import java.awt.image.BufferedImage
import java.io.{IOException, OutputStream}

import scala.math.max
import scala.jdk.CollectionConverters.ListHasAsScala
import scala.collection.mutable.ListBuffer

import com.alvator.arch.{LoggingHelper, StringUtil}
import com.alvator.report2.RenderConstants
import com.alvator.report2.logical.model._
import com.alvator.report2.raw.model.PageSetup
import com.alvator.report2.physical.ImageUtil
import com.alvator.report2.util.{ImageLoader, VariableSubstitution}
import com.alvator.report2.logical.model.{Rectangle => LMRectangle}
import com.alvator.ui.StandardColor

//.................................................................................

object OdfGenerator {
  /**
   * Snap value passed to every new OdfSheet: BigSnap when setSnap(true) was called, otherwise
   * NoSnap.
   */
  val BigSnap = 80
  val NoSnap  =  4
}
import OdfGenerator._

class OdfGenerator(report: LogicalReport,
                   output: OutputStream) extends LoggingHelper {
  private val m_RenderContext = new OdfRenderContext(this, report, output)
  private val m_VariableSubstitution = new VariableSubstitution
  private var m_Snap  = false
  private val m_Pages = new ListBuffer[OdfSheet]
  private var m_PageNumber = ""
  private var m_PageCount  = ""

  def setSnap(b: Boolean): Unit = m_Snap = b

  def getPageCount(): Int = m_Pages.size

  /**
   * Fills the substitution map before any element is rendered, so text on this page sees its own
   * values. For page 3 of 10, "#" maps to "3", "##" to "10" and "@" to "3 of 10".
   */
  def renderPage(page: Page): Unit = {
    val map = m_VariableSubstitution.getMap
    m_PageNumber = page.getPageNumber.toString
    m_PageCount  = page.getPageCount .toString
    map.put("#", m_PageNumber)
    map.put("##",  m_PageCount )
    map.put("@", m_PageNumber+" of "+m_PageCount)

    val ps = page.getPageSetup
    val sheet = newSheet(getTitle(page), ps)
    Option(page.getPageHeader).foreach(ph => renderElements(sheet, ph))
    page.getBody.getBodyPartList.asScala.foreach{
      (bp : BodyPart) => renderElements(sheet, bp)
    }
    val pf = page.getPageFooter
    if (pf != null) {
      // footer is placed at the bottom margin of the page
      val y = ps.getHeight - ps.getBottom - pf.getHeight
      // offsetY is relative, so moving by the difference puts the cursor at the absolute footer
      // position. For a height of 800, a bottom margin of 50 and a footer of 40, the footer starts
      // at 710.
      sheet.offsetY(y - sheet.y)
      renderElements(sheet, pf)
    }

    try {
      sheet.render(m_RenderContext)
      // The sheet is added only after it renders without error, so getPageCount and the default
      // title number count only rendered sheets. Any failure is logged and rethrown as
      // IOException.
      m_Pages += sheet
      m_RenderContext.saveSheet()

    } catch { case ex: Exception =>
      error("Error rendering sheet: "+ex, ex)
      throw new IOException("Error rendering sheet: "+ex, ex)
    }
  }

  def close(): Unit = {
    // The context is closed only if at least one sheet was produced, but it is always disposed.
    if (!m_Pages.isEmpty) m_RenderContext.close()
    m_RenderContext.dispose()
  }

  def newSheet(title: String, ps: PageSetup): OdfSheet =
    new OdfSheet(title, if (m_Snap) BigSnap else NoSnap, ps)

  protected def renderElements(sheet: OdfSheet, holder: LogicalElementHolder): Unit = holder match {
    // Every column starts at the same top. After each column the cursor moves back up by that
    // column's height, and right by its width plus spacing except after the last one. At the end x
    // is restored and the cursor drops by the tallest column. Columns of 100 and 150 leave it 150
    // lower.
    case columns: Columns =>
      var maxHeight = 0
      val x = sheet.x
      val it = columns.getColumnIterator
      while (it.hasNext) {
        val col = it.next()
        val colHeight = renderColumn(sheet, col)
        maxHeight = max(maxHeight, colHeight)
        if (it.hasNext) {
          val width = col.getWidth + col.getSpaceAfter
          sheet.offsetX(width)
        }
        sheet.offsetY(-colHeight)
      }
      sheet.offsetX(x - sheet.x)
      sheet.offsetY(maxHeight)
    case _ =>
      // Elements are placed by their own coordinates, then the cursor advances by the holder's
      // height.
      holder.getLogicalElementList.asScala.foreach{
        case e: LogicalElement => renderElement(sheet, e, None)
      }
      sheet.offsetY(holder.getHeight)
  }

  /**
   * Returns each body part's height plus its space after, summed. This equals how far the cursor
   * moved, because renderElements already advanced by the height.
   */
  protected def renderColumn(sheet: OdfSheet, column: Column): Int = {
    var totalHeight = 0
    column.getBodyPartList.asScala.foreach{
      case bp: BodyPart =>
        renderElements(sheet, bp)
        val height = bp.getHeight + bp.getSpaceAfter
        sheet.offsetY(bp.getSpaceAfter)
        totalHeight += height
    }
    totalHeight
  }

  protected def renderElement(sheet: OdfSheet, e: LogicalElement, enclosingRect: Option[LMRectangle]): Unit =
    e match {
      // A rectangle with no children is emitted only if its background is not fully transparent or
      // it has a border.
      case rc: LMRectangle if rc.getLogicalElementCount == 0 =>
        val c = StandardColor.lookup(rc.getBackgroundColor)
        if ((c.getAlpha > 0) || (rc.getBorderStyle != null))
          sheet.add(new OdfRectangle(rc))

      case rc: LMRectangle =>
        // If the first child is Text, the whole rectangle becomes one OdfText. Otherwise each
        // child is rendered with this rectangle as its output bounds.
        rc.getLogicalElement(0) match {
          case t: Text =>
            sheet.add(new OdfText(rc))
          case _ =>
            rc.getLogicalElementList.asScala.foreach{ case child: LogicalElement =>
              renderElement(sheet, child, Some(rc))
            }
        }

      case _ =>
        // the enclosing rectangle, if any, determines the output bounds
        val left   = enclosingRect.map(_.getLeft).getOrElse(e.getLeft)
        val top    = enclosingRect.map(_.getTop).getOrElse(e.getTop)
        val width  = enclosingRect.map(_.getWidth).getOrElse(e.getWidth)
        val height = enclosingRect.map(_.getHeight).getOrElse(e.getHeight)
        val outRc = new java.awt.Rectangle(left, top, width, height)

        e match {
          case im: Image =>
            handleImage(im, sheet, enclosingRect, outRc)

          case glint: Glint =>
            handleGlint(glint, sheet, outRc)

          case svg: SVG =>
            handleSvg(svg, sheet, enclosingRect, outRc)

          case _ =>
        }
    }

  private def handleImage(im: Image, sheet: OdfSheet, enclosingRect: Option[LMRectangle], outRc: java.awt.Rectangle): Unit = {
    // Uses the image already held by the element, or else loads it from the picture path. The
    // result is stored back on the element, and it is rendered at 72 dpi. If no image is found, a
    // warning is logged and nothing is added.
    val actualImage = Option(im.getImage().asInstanceOf[BufferedImage]).orElse(
      Option(ImageLoader.loadFromPath(m_RenderContext, im.getPicture())).map(img => toBufferedImage(img)))
    actualImage match {
      case Some(bim) =>
        im.setImage(bim)
        val img = new OdfImage(ImageUtil.getImage(enclosingRect.getOrElse(null), im, 72), outRc)
        sheet.add(img)
      case None =>
        warn("image is null for "+im.getPicture)
    }
  }

  private def handleGlint(glint: Glint, sheet: OdfSheet, outRc: java.awt.Rectangle): Unit = {
    // A glint is drawn only if it has a positive size and resolution; otherwise it is skipped
    // without a warning.
    if ((glint.getWidth > 0) && (glint.getHeight > 0)) {
      val imageResolution = glint.getImageResolution
      if (imageResolution > 0) {
        val img = new OdfImage(ImageUtil.getImage(glint, imageResolution), outRc)
        sheet.add(img)
      }
    }
  }

  def handleSvg(svg: SVG, sheet: OdfSheet, enclosingRect: Option[LMRectangle], outRc: java.awt.Rectangle): Unit = {
    // Same rule as for glints, with the enclosing rectangle passed on.
    if ((svg.getWidth > 0) && (svg.getHeight > 0)) {
      val imageResolution = svg.getImageResolution
      if (imageResolution > 0) {
        val img = new OdfImage(ImageUtil.getImage(enclosingRect.orNull, svg, imageResolution), outRc)
        sheet.add(img)
      }
    }
  }

  private def toBufferedImage(img: java.awt.Image) = img match {
    case bim: BufferedImage => bim
    case _ =>
      // Any image that is not a BufferedImage is drawn onto a new ARGB image of the same size.
      val actIm = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB)
      val g: Graphics = actIm.getGraphics
      g.drawImage(img, 0, 0, null)
      g.dispose()
      actIm
  }

  private def getTitle(page: Page) = {
    val ret =
      // The default title is the caption plus " Page n", where n counts the sheets made so far
      // plus one. For a 30-character caption on page 2, the suffix is 7 characters, so the caption
      // is cut to 24 and the title is 31 long.
      if (StringUtil.isEmpty(page.getName))  {
        var ret = report.getCaption
        val ext = " Page "+getPageNo
        if (ret.length+ext.length > 31)
          ret = ret.substring(0, 31-ext.length)
        ret+ext
      } else
        page.getName
    ensureNameHasValidChars(ret)
  }

  private def getPageNo = m_Pages.size+1

  def substitute(s: String): String = {
    // The page-number and page-count markers are replaced first, then the variables set in
    // renderPage.
    val s1 = StringUtil.findAndReplace(s, RenderConstants.PAGE_NUMBER_STRING, m_PageNumber)
    val s2 = StringUtil.findAndReplace(s1, RenderConstants.PAGE_COUNT_STRING, m_PageCount)
    m_VariableSubstitution.substitute(s2)
  }

  // replaces characters not allowed in sheet names and limits the length to 31
  private def ensureNameHasValidChars(name: String) = {
    val n2 = name.replace('/', '_')
                 .replace('\\', '_')
                 .replace('?', '_')
                 .replace('*', '_')
                 .replace('[', '_')
                 .replace(']', '_')
                 .replace(':', '_')
                 .replace('{', '_')
    if (n2.length > 31) n2.substring(0, 31)
    else                n2
  }
}
