/*
 * Turns an HTML fragment into a POI rich-text string. extractPlainText builds the cell text, and a
 * jsoup traversal of the body counts characters to find offsets into that text. Visitor pushes a
 * Font onto Stack when a formatting tag or inline color opens and pops it when the element closes,
 * recording a Span with its range and font. Stack.result keeps one span per range and applies a
 * workbook font for each. Offsets stay correct only while the visitor's character count matches
 * extractPlainText's output.
 */
package ambience.layout.etl

import com.alvator.arch.LoggingHelper2
import ambience.layout.xlsx.RenderUtil
import org.apache.poi.ss.usermodel.FontUnderline
import org.apache.poi.xssf.usermodel.{XSSFFont, XSSFRichTextString, XSSFWorkbook}
import org.jsoup.Jsoup
import org.jsoup.nodes.{Element, Node, TextNode}
import org.jsoup.select.NodeVisitor

import scala.collection.mutable.ListBuffer

object RichTextToXlsx extends LoggingHelper2 {

  /**
   * counter is the push order, used to sort spans in result; start is the text offset where the
   * element opened.
   */
  final case class Font(
    counter: Int,
    start: Int,
    isBold: Boolean = false,
    isItalic: Boolean = false,
    isUnderline: Boolean = false,
    isStrikeout: Boolean = false,
    isPre: Boolean = false,
    color: Option[String] = None
  )

  final case class Span(
    counter: Int,
    start: Int,
    end: Int,
    font: Font
  ) {
    /**
     * Spans with equal start and end share this key, and result keeps only one of them.
     */
    val key: (Int, Int) = (start, end)
  }

  class Visitor(stack: Stack) extends NodeVisitor {
    private var idx: Int = 0

    def head(node: Node, depth: Int): Unit = {
      node match {
        case textNode: TextNode =>
          // jsoup's getWholeText() gives decoded entities with whitespace kept as written, which
          // matches the decoding done in extractPlainText.
          idx += textNode.getWholeText().length
        case element: Element   =>
          // Each matched tag pushes a copy of the enclosing font and sets one flag, so nested tags
          // inherit formatting: in <b><i>x</i></b> the italic span is also bold.
          element.tag.normalName() match {
            case "strong" =>
              stack.push(idx).update(_.copy(isBold = true))

            case "b"      =>
              stack.push(idx).update(_.copy(isBold = true))

            case "em"     =>
              stack.push(idx).update(_.copy(isItalic = true))

            case "i"      =>
              stack.push(idx).update(_.copy(isItalic = true))

            case "u"      =>
              stack.push(idx).update(_.copy(isUnderline = true))

            case "s"      =>
              stack.push(idx).update(_.copy(isStrikeout = true))

            case "pre"    =>
              stack.push(idx).update(_.copy(isPre = true))

            case _        =>
              ()
          }
          // A color style pushes its own entry after any tag entry, so one element can push twice.
          extractColor(element).foreach { rgb =>
            stack.push(idx).update(_.copy(color = Some(rgb)))
          }

        case _                  =>
          ()
      }
    }

    override def tail(node: Node, depth: Int): Unit = {
      node match {
        case element: Element =>
          // The color entry is popped before the tag entry, reversing the order head pushed them
          // in.
          extractColor(element).foreach { _ =>
            stack.pop(idx)
          }
          element.tag.normalName() match {
            case "strong" | "b" | "i" | "s" |
                 "u"      | "em"| "pre"  =>
              stack.pop(idx)

            // Counts the "\n" that extractPlainText puts in place of each </p>.
            case "p" =>
              idx += 1

            case _ =>
              ()
          }

        case _                  =>
          ()
      }
    }
  }

  class Stack(workbook: XSSFWorkbook, plainText: String) {
    private val rtf: XSSFRichTextString = new XSSFRichTextString(plainText)

    private var style: List[Font] = Nil

    private var counter: Int = 0

    val spans: ListBuffer[Span] = new ListBuffer[Span]

    /**
     * The new entry copies the top font's flags but gets a fresh counter and the current offset as
     * its start.
     */
    def push(idx: Int): Stack = {
      style match {
        case Nil          =>
          style = List(Font(counter = counter, start = idx))
        case head :: tail =>
          val font = head.copy(
            counter = counter, start = idx)
          style = font :: head :: tail
      }
      counter += 1
      this
    }

    /**
     * Popping an empty stack does nothing; otherwise the top font becomes a span ending at idx.
     */
    def pop(idx: Int): Stack = {
      style match {
        case Nil                       => style = Nil
        case head :: tail =>
          spans.append(Span(
            counter = head.counter,
            start = head.start,
            end = idx,
            font = head)
          )
          style = tail
      }
      this
    }

    def update(fn: Font => Font): Stack = {
      style match {
        case Nil          => style = Nil
        case head :: tail => style = fn(head) :: tail
      }
      this
    }

    /**
     * For spans A (counter 0) and B (counter 1) both covering 0–5, toMap keeps the later entry, B.
     * Applying fonts in counter order lets inner, later-opened spans override outer ones where
     * they overlap.
     */
    def result(): XSSFRichTextString = {
      // For spans covering the same range, the most recently opened one wins
      val counts = spans.toList.sortBy(_.counter).map { range =>
        range.key -> range
      }.toMap

      counts.values.toList.sortBy(_.counter).foreach { each =>
        log.info(s"Apply $each")
        rtf.applyFont(each.start, each.end, buildFont(workbook, each.font))
      }

      rtf
    }
  }

  /**
   * For "background-color:red; color: #f00" the result is Some("#f00"); "background-color" is
   * dropped because it does not start with "color".
   */
  def extractColor(element: Element): Option[String] = {
    Option(element.attr("style")).flatMap { style =>
      style
        .split(';')
        .toList
        .map(_.trim)
        .filter(_.startsWith("color"))
        .map(_.stripPrefix("color").trim)
        .filter(_.startsWith(":"))
        .map(_.stripPrefix(":").trim)
        .headOption
    }
  }

  def buildFont(workbook: XSSFWorkbook, desc: Font): XSSFFont = {
    val font = workbook.createFont()
    if (desc.isBold) font.setBold(true)
    if (desc.isItalic) font.setItalic(true)
    if (desc.isUnderline) font.setUnderline(FontUnderline.SINGLE)
    if (desc.isStrikeout) font.setStrikeout(true)
    if (desc.isPre) font.setFontName("Courier New")

    desc.color.foreach { rgb =>
      // The color is set only when RenderUtil.buildColor returns a value.
      RenderUtil.buildColor(workbook, rgb).foreach(font.setColor)
    }

    font
  }

  def fromHtml(workbook: XSSFWorkbook, html: String): XSSFRichTextString = {
    log.info(s"fromHtml: $html")
    val plainText = extractPlainText(html)

    val rtf = new Stack(workbook, plainText)
    // If parsing fails, the error is logged and result still returns the plain text with any spans
    // recorded so far.
    try {
      val doc     = Jsoup.parse(html)
      val body    = doc.body()
      val visitor = new Visitor(rtf)
      body.traverse(visitor)
    }
    catch {
      case ex: Exception =>
        log.error(s"Can't parse HTML: $ex", ex)
    }
    rtf.result()
  }

  /**
   * </p> becomes "\n" before tags are removed. &amp; is decoded last, so "&amp;lt;" yields "&lt;",
   * not "<".
   */
  def extractPlainText(html: String): String = {
    html
      .replaceAll("</p>", "\n")
      .replaceAll("<[^>]*>", "")
      .replace("&lt;", "<")
      .replace("&gt;", ">")
      .replace("&quot;", "\"")
      .replace("&apos;", "'")
      .replace("&nbsp;", "\u00a0")
      .replace("&amp;", "&")
      .stripTrailing()
  }
}
