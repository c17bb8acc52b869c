/*
 * Fills the PDF's page header and footer slots from template strings. Each template is split into
 * literal text and ${...} placeholders. Each placeholder resolves to the report title, the
 * document's current page count, or the current date-time formatted with the placeholder as a
 * pattern. A placeholder that matches none of these is kept verbatim.
 */
package ambience.adhocreport.`export`.pdf.table

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import scala.util.Try

import ambience.adhocreport.`export`.UnitDim.Dim
import ambience.adhocreport.`export`.pdf.Pdf.{Alignment, Center, Left, Right}
import ambience.adhocreport.`export`.pdf.table.HFTextBuilder.{HFInfo, Normal, PlaceHolder}
import ambience.adhocreport.`export`.pdf.PdfBuilder
import io.circe.Json
import io.circe.generic.auto._

object HFTextBuilder {

  private type FnUnit = () => Unit

  // Header & Footer
  object InfoType {
    val Title = "title"
  }

  sealed trait HFInfo {
    def text: String
  }

  final case class Normal(text: String) extends HFInfo

  /**
   * value holds the whole match including ${ and }, so an unresolved placeholder can be written
   * back unchanged.
   */
  final case class PlaceHolder(value: String) extends HFInfo {

    // strips the surrounding "${" and "}"
    override def text: String = value.drop(2).dropRight(1)
  }

  final case class PageHFRow(
    left: String,
    center: String,
    right: String
  )

  val EmptyPageHFRow: PageHFRow = PageHFRow("", "", "")
  val TopOrBottomMargin: Dim = Dim.pts(4.0f)

  /**
   * Gives None when the JSON cannot be decoded into the three string fields.
   */
  def getPageHFRow(json: Json): Option[PageHFRow] =
    json.as[PageHFRow].toOption

}

class HFTextBuilder(pdfBuilder: PdfBuilder) {
  import pdfBuilder._
  import HFTextBuilder._

  /**
   * Runs in a fixed order: header left, center and right, then footer left, center and right.
   */
  def buildText(): Unit = {
    List(
      headerAction(HeaderRow.left, Left),
      headerAction(HeaderRow.center, Center),
      headerAction(HeaderRow.right, Right),
      footerAction(FooterRow.left, Left),
      footerAction(FooterRow.center, Center),
      footerAction(FooterRow.right, Right)
    ).foreach(_())
  }

  private def headerAction(text: String, align: Alignment): FnUnit = () => {
    pdfBuilder.setHeader(substitute(text), align)
  }

  private def footerAction(text: String, align: Alignment): FnUnit = () => {
    pdfBuilder.setFooter(substitute(text), align)
  }

  def substitute(value: String): String = {
    toHFTexts(value)
      .map {
        case Normal(text) => text
        case ph @ PlaceHolder(_) =>
          ph.text match {
            case InfoType.Title => expRequest.reportRequest.tableProperties.title // TODO remove hard coding
            // Reads the page count at call time, so the result depends on how many pages exist
            // when buildText runs.
            case "page-no"      => pdfBuilder.doc.getNumberOfPages.toString
            // If the text is not a usable date-time pattern, the original "${...}" string is
            // emitted.
            case _              => generateTimeDate(ph.text).getOrElse(ph.value)
          }
      }
      .mkString("")
  }

  // "afdfd ${DD}dfdsafsda fds a ${dd-MM-yyyy}dfsdf"
  def toHFTexts(stringValue: String): List[HFInfo] = {
    // Needs at least one character between the braces, so "${}" stays literal text.
    val regex = """(\$\{[^}]+})""".r
    val (hfInfos, lastIdx) = regex
      .findAllMatchIn(stringValue)
      .foldLeft((List.empty[HFInfo], 0)) {
        // The fold carries the parts so far and the index just past the last match. For "a ${DD}b"
        // the match spans 2 to 7, giving Normal("a ") and PlaceHolder("${DD}").
        case ((hfText, idx), m) =>
          val hfText2 =
            if (m.start > idx) hfText :+ Normal(stringValue.substring(idx, m.start))
            else hfText
          (hfText2 :+ PlaceHolder(m.matched), m.end)
      }

    // Adds the tail after the last match, "b" in that example; an empty input yields an empty
    // list.
    if (lastIdx < stringValue.length) hfInfos :+ Normal(stringValue.substring(lastIdx))
    else hfInfos
  }

  private def generateTimeDate(maybeDateTimeFormat: String): Option[String] =
    // Any exception from an invalid pattern or unsupported field becomes None.
    Try {
      val maybeDateTimeFormat2 = maybeDateTimeFormat.replace("${", "").replace("}", "")
      val formatter = DateTimeFormatter.ofPattern(maybeDateTimeFormat2)
      LocalDateTime.now.format(formatter)
    }.toOption

}
