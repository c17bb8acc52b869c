/*
 * Lists the report display choices and resolves a requested display by id or name, falling back to
 * the 50-row default.
 */
package ambience.adhocreport

import ambience.adhocreport.Model.*

object ReportDisplay {

  private val PrefixId = "display-row"

  private val adhocDisplays: List[Model.Display] = List(
    CustomDisplay(s"$PrefixId-50", "50 Rows/Page", 50),
    CustomDisplay(s"$PrefixId-100", "100 Rows/Page", 100),
    CustomDisplay(s"$PrefixId-200", "200 Rows/Page", 200)
  )

  /**
   * Empty, so getAvailableDisplays takes its Nil branch.
   */
  private val displayFromConfig: List[Model.Display] = Nil

  val defaultDisplay: Model.Display = CustomDisplay(s"$PrefixId-50", "50 Rows/Page", 50)

  // Without configured displays, offer single-page display plus the fixed page sizes
  lazy val getAvailableDisplays: List[Model.Display] = displayFromConfig match {
    case Nil => SinglePageDisplay :: adhocDisplays
    case _   => displayFromConfig
  }

  def fromString(display: String): Display =
    // First id or name match wins; "display-row-100" or "100 Rows/Page" both give the 100-row
    // display.
    getAvailableDisplays.find(d => d.id == display || d.name == display) match {
      case Some(validDisplay) => validDisplay
      case None => defaultDisplay
    }
}
