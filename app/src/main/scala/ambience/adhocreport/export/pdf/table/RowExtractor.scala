/*
 * Converts a report row's CSS-like style data into the values the PDF table renderer needs:
 * dimensions, colours, fonts, padding and border styles. Each extractor finds one matching
 * RowStyle for its row, lazily and only once. Every getter then reads either that style's
 * row-level map or the per-cell map at a given index. Numbers are taken as the first decimal in a
 * value and treated as pixels. Missing values fall back to ZeroDim, white, black or Helvetica, so
 * no getter fails on absent styles.
 */
package ambience.adhocreport.`export`.pdf.table

import ambience.adhocreport.Model.{RowStyle, StyleInfo}
import ambience.adhocreport.`export`.Style
import ambience.adhocreport.`export`.UnitDim.Dim
import ambience.adhocreport.`export`.pdf.Pdf.ZeroDim
import ambience.adhocreport.`export`.pdf.PdfBuilder.{BorderStyle, RelativePosition, TextProperty}
import ambience.adhocreport.`export`.pdf.TableStructure.{Cell, Row}
import ambience.adhocreport.`export`.pdf.table.RowExtractor.DefaultBorderStyle
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName

import java.awt.Color
import scala.math.ceil
import scala.util.matching.Regex

class RowExtractor(styleInfo: StyleInfo, row: Row) {

  /**
   * Picks the first RowStyle whose class set holds every class of the row; a row with no classes
   * matches the first style because forall on an empty list is true.
   */
  private lazy val refRowStyleOpt: Option[RowStyle] = {
    row.cls.find(_.contains("report-"))
    styleInfo.rows.find(r => row.cls.forall(c => r.classNameSet.contains(c)))
  }

  /** Returns the row height (when explicitly set). */
  def getRowHeight: Dim =
    refRowStyleOpt.flatMap(extractRowDim(Style.HEIGHT)).getOrElse(ZeroDim)

  /**
   * Both a missing row style and a style without a background colour end up white, the latter via
   * extractColor on an empty string.
   */
  def getRowColorBg: Color = refRowStyleOpt.map(extractRowColor).getOrElse(Color.white)

  /** Returns the padding for the bottom side of the cell. */
  def getCellPadding(cell: Cell, idx: Int): Dim = {
    // lift returns None for an index past the last cell, so out-of-range cells get ZeroDim; "8px"
    // becomes 8.0 and then Dim.px.
    val value = refRowStyleOpt
      .flatMap(r => r.cells.lift(idx).flatMap(_.get(Style.PADDING_BOTTOM)
      .flatMap(extractDigits)))
    value.map(Dim.px).getOrElse(ZeroDim)
  }

  /** Returns the margin for the bottom side of the cell. */
  def getCellMargin(cell: Cell, idx: Int): Dim = {
    val value = refRowStyleOpt
      .flatMap(r => r.cells.lift(idx).flatMap(_.get(Style.MARGIN_BOTTOM)
      .flatMap(extractDigits)))
    value.map(Dim.px).getOrElse(ZeroDim)
  }

  /** Returns the cell width (if set). */
  def getCellWidth(cellIdx: Int): Dim =
    extractCellStyle(cellIdx).get(Style.WIDTH).flatMap(extractDigits).map(Dim.px).getOrElse(ZeroDim)

  /** Returns the cell height (if set). */
  def getCellHeight(cellIdx: Int): Dim =
    extractCellStyle(cellIdx).get(Style.HEIGHT).flatMap(extractDigits).map(Dim.px).getOrElse(ZeroDim)

  def getTextProperty(cellIdx: Int): TextProperty = {

    // The cell's map is looked up once and shared by every property read below through
    // extractValue.
    val cellStyle: Option[Map[String, String]] = refRowStyleOpt.flatMap(_.cells.lift(cellIdx))

    def extractValue(prop: String): Option[String] =
      cellStyle.flatMap(_.get(prop))

    val fontName: FontName = getFontName(extractValue)
    val fontSize = extractValue(Style.FONT_SIZE)
      .flatMap(extractDigits)
      .map(Dim.px)
      .getOrElse(ZeroDim)

    // Only numeric weights count: "700" gives 700, while "bold" has no digits and gives 0.
    val fontWeight = extractValue(Style.FONT_WEIGHT)
      .flatMap(extractDigits)
      .map(_.toInt)
      .getOrElse(0)

    val align = extractValue(Style.TEXT_ALIGN).getOrElse("left")

    val color: Color = extractValue(Style.FOREGROUND_COLOR).map(extractColor).getOrElse(Color.BLACK)
    val padding: RelativePosition = getTextPadding(extractValue)

    TextProperty(fontName, fontSize, fontWeight, align, color, padding)
  }

  def getFontName(extractFn: String => Option[String]): FontName = {
    // "Times-Roman, Helvetica" splits into two names, and the first one Standard14Fonts maps wins;
    // Option turns a null lookup into None, so unknown names are skipped.
    val fontNameOpt = extractFn(Style.FONT_FAMILY).map(_.split(",\\s*").toList)
    val fontStyle = extractFn(Style.FONT_STYLE).getOrElse("normal")
    val font = fontNameOpt
      .flatMap(
        _.flatMap { n =>
          Option(Standard14Fonts.getMappedFontName(n))
        }.headOption
      )
      .getOrElse(Standard14Fonts.FontName.HELVETICA)

    // Only the regular and bold Times, Helvetica and Courier fonts have a slanted variant here;
    // any other font, or a style other than "italic", keeps the font unchanged.
    if (fontStyle == "italic") {
      font match {
        case Standard14Fonts.FontName.TIMES_ROMAN => Standard14Fonts.FontName.TIMES_ITALIC
        case Standard14Fonts.FontName.TIMES_BOLD => Standard14Fonts.FontName.TIMES_BOLD_ITALIC
        case Standard14Fonts.FontName.HELVETICA => Standard14Fonts.FontName.HELVETICA_OBLIQUE
        case Standard14Fonts.FontName.HELVETICA_BOLD => Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE
        case Standard14Fonts.FontName.COURIER => Standard14Fonts.FontName.COURIER_OBLIQUE
        case Standard14Fonts.FontName.COURIER_BOLD => Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE
        case style => style
      }
    } else
      font
  }

  def getTextPadding(extractFn: String => Option[String]): RelativePosition = {
    def extract(prop: String): Dim =
      extractFn(prop).flatMap(extractDigits).map(Dim.px).getOrElse(ZeroDim)

    extract(Style.PADDING_LEFT)

    RelativePosition(
      left = extract(Style.PADDING_LEFT),
      right = extract(Style.PADDING_RIGHT),
      top = extract(Style.PADDING_TOP),
      btm = extract(Style.PADDING_BOTTOM)
    )
  }

  /**
   * The value is read from the row-level map under the given key: "1px solid rgb(0, 0, 0)" gives
   * width 1px, type "solid" and the colour tokens joined without spaces; fewer than two tokens
   * fall back to the default.
   */
  def getBorderTopStyle(border: String): BorderStyle =
    refRowStyleOpt
      .flatMap(_.style.get(border).map { s =>
        s.split(" ").toList match {
          case lineWidth :: lineType :: colorInfo =>
            val width = extractDigits(lineWidth).map(Dim.px).getOrElse(ZeroDim)
            val color = extractColor(colorInfo.mkString(""))
            BorderStyle(width, lineType, color)
          case _ => DefaultBorderStyle
        }
      })
      .getOrElse(DefaultBorderStyle)

  private def extractCellStyle(idx: Int): Map[String, String] =
    refRowStyleOpt.flatMap(r => r.cells.lift(idx)).getOrElse(Map.empty)

  private def extractRowDim(styleName: String)(rowStyle: RowStyle): Option[Dim] =
    rowStyle.style.get(styleName).flatMap(extractDigits).map(Dim.px)

  private def extractRowColor(rowStyle: RowStyle): Color = {
    val colorOpt = rowStyle.style.get(Style.BACKGROUND_COLOR)
    extractColor(colorOpt.getOrElse(""))
  }

  /** Extract color defined in `rgb(0,10,..)`, or the CSS function `color(srgb ...)`. */
  private def extractColor(color: String): Color = color match {
    case c if c.startsWith("rgb") => extractRgb(c)
    case c if c.startsWith("color(srgb") => extractCssColorFn(c)
    case _ => Color.white
  }

  private def extractRgb(color: String): Color = {
    val pattern = "[\\d.]+".r

    // Tokens that are not integers are dropped, so "rgba(10, 20, 30, 1)" gives alpha 255, but
    // "rgba(10, 20, 30, 0.5)" leaves three values and an opaque colour.
    pattern.findAllIn(color).flatMap(_.toIntOption).toList match {
      case List(r, g, b, a) => new Color(r, g, b, a * 255)
      case List(r, g, b)    => new Color(r, g, b)
      case _                => Color.white
    }
  }

  /** Extracts the color function for the CSS color format `color(srgb r g b / alpha);`.
    *
    * Where:
    *   - r, g, b represent the red, green, and blue components of the color, respectively.
    *   - alpha is an optional alpha value; when present, the opacity is taken from the row's level instead.
    */
  def extractCssColorFn(colorFn: String): Color = {
    // Scales a 0–1 component to 0–255, rounding up: 0.5 gives ceil(127.5) = 128.
    def to255(v: Double): Int = ceil(255.0 * v).toInt

    // "color(srgb 1 0.5 0 / 0.8)" yields 1.0, 0.5, 0.0 and 0.8; "srgb" has no digits, so it adds
    // nothing.
    RowExtractor.NumericPattern.findAllIn(colorFn).toList.map(_.toDouble) match {
      case List(r, g, b, a) =>
        val (red, green, blue, alpha) = (to255(r), to255(g), to255(b), to255(alphaIntensity))
        new Color(red, green, blue, alpha)

      // This AWT constructor takes float components in the 0–1 range, so no scaling is needed.
      case List(r, g, b) => new Color(r.toFloat, g.toFloat, b.toFloat)
      case _             => Color.white
    }
  }

  /** The intensity of the alpha channel. */
  private def alphaIntensity: Double = {
    val baseIntensity = 0.53

    // "level2" gives factor 2, a reduction of 0.53 × 2 × 9 / 100 = 0.0954 and an intensity of
    // 0.4346, which to255 turns into 111. A "level" class without digits keeps 0.53, which becomes
    // 136.
    row.cls.find(_.startsWith("level")) match {
      case None => baseIntensity
      case Some(value) =>
        val factor = RowExtractor.NumericPattern.findAllIn(value).map(_.toInt).toList.headOption.getOrElse(0)
        val reduction = baseIntensity * factor * 9.0 / 100.0
        baseIntensity - reduction
    }
  }

  /**
   * Takes the first unsigned decimal: "12.5px" gives 12.5, "-5px" gives 5, and text without digits
   * gives None.
   */
  private def extractDigits(input: String): Option[Float] = {
    val pattern = "(\\d+(\\.\\d+)?)".r
    val numericMatch = pattern.findFirstIn(input)
    numericMatch.flatMap(_.toFloatOption)
  }
}

object RowExtractor {
  final case class Padding(left: Dim, top: Dim, right: Dim, bottom: Dim)

  /**
   * Used whenever a border is absent or cannot be split: zero width, empty line type, white.
   */
  val DefaultBorderStyle = BorderStyle(ZeroDim, "", Color.white)

  /**
   * Matches unsigned integers and decimals, including ".5", but no signs or exponents.
   */
  val NumericPattern: Regex = "([0-9]*\\.?[0-9]+)".r
}
