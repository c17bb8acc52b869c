/*
 * Defines only string constants for the report export: CSS property names used as style keys, and
 * CSS class names for each report region, such as the title, column headers and footers, group
 * headers and footers, and striped rows. There is no logic here. Some constants join two class
 * names with a space so both can be set as one class attribute value.
 */
package ambience.adhocreport.`export`

object Style {

  val BACKGROUND_COLOR = "background-color"
  val FOREGROUND_COLOR = "color"
  val OPACITY = "opacity"

  val FONT_FAMILY = "font-family"
  val FONT_SIZE = "font-size"
  val FONT_STYLE = "font-style"
  val FONT_WEIGHT = "font-weight"
  val TEXT_ALIGN = "text-align"

  val BORDER_TOP = "border-top"
  val BORDER_BOTTOM = "border-bottom"
  val BORDER_LEFT = "border-left"
  val BORDER_RIGHT = "border-right"

  val MARGIN_TOP = "margin-top"
  val MARGIN_BOTTOM = "margin-bottom"
  val MARGIN_LEFT = "margin-left"
  val MARGIN_RIGHT = "margin-right"

  val PADDING_TOP = "padding-top"
  val PADDING_BOTTOM = "padding-bottom"
  val PADDING_LEFT = "padding-left"
  val PADDING_RIGHT = "padding-right"

  val HEIGHT = "height"
  val WIDTH = "width"

  val allHeader = "all-header"
  val reportTitleClassName = "report-title"
  val breadcrumbHolderClassName = "breadcrumb-holder"
  val columnHeaderClassName = "report-column-header"
  val columnFooterClassName = "report-column-footer"
  val allHeaderClassName = "report-all-header"
  val allFooterClassName = "report-all-footer"
  val groupHeaderClassName = "report-group-header"
  val groupFooterClassName = "report-group-footer"
  val groupRowClassName = "report-row"
  val groupRowStripeClassName = "report-row-stripe"
  val styleReferenceRow = "style-ref-row"

  /**
   * Each of these holds two space-separated class names, so an element gets the region class and
   * the alignment class together.
   */
  val allHeaderClassNameAlignLeftTitle = "report-all-header align-left-title"
  val allHeaderClassNameAlignLeftInfo = "report-all-header align-left-info"
  val allHeaderReportColumnHeader = "all-header report-column-header"

  val allFooterClassNameAlignLeftTitle = "report-all-footer align-left-title"
  val allFooterClassNameAlignLeftInfo = "report-all-footer align-left-info"
}
