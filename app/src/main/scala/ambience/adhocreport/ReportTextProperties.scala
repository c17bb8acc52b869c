/*
 * Reads ad hoc report text settings from project configuration under the
 * "adhoc-report.report-text-properties" prefix, each one looked up on first use.
 */
package ambience.adhocreport

import com.alvator.arch.Elixir.get

object ReportTextProperties {
  private lazy val textProperties =
    (propertiesName: String) =>
      get[ambience.module.ProjectConfig].pc.getString(s"adhoc-report.report-text-properties.$propertiesName")

  lazy val FontFamily: String      = textProperties("font-family")
  /**
   * A value that is not a plain number falls back to 0, so "12px" gives 0 rather than 12.
   */
  lazy val FontSizePx: Float       = textProperties("font-size").toFloatOption.getOrElse(0)
  lazy val TitleFontSizePx: Float  = textProperties("title-font-size").toFloatOption.getOrElse(0)
  lazy val TextWidthLimitPx: Float = textProperties("text-width-limit").toFloatOption.getOrElse(0)
}
