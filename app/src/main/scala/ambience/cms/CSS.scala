/*
 * Stylesheet path constants grouped into base and CMS sets, then combined into full lists with or
 * without the designer iframe stylesheet.
 */
package ambience.cms

object CSS {
  object Ambience {
    val light: String    = "style/light-mode-class.css"
    val dark: String     = "style/dark-mode-class.css"
    val ambience: String = "style/ambience.css"
    val custom: String   = "style/custom.css"
    val form: String     = "style/ambience-form.css"
    val all = List(
      light,
      dark,
      ambience,
      custom,
      form
    )
  }
  object CMS {
    val cms: String        = "style/ambience-cms.css"
    val extras: String     = "style/ambience-cms-extras.css"
    val responsive: String = "style/ambience-cms-responsive.css"
    val custom: String     = "style/ambience-cms-custom.css"
    val iframe: String     = "cms-designer/ambience-cms-iframe.css"
    val allNoIframe = List(
      cms,
      extras,
      responsive,
      custom
    )
    /**
     * Same entries as allNoIframe, but with the iframe stylesheet inserted right after cms.
     */
    val all = List(
      cms,
      iframe,
      extras,
      responsive,
      custom
    )
  }

  /**
   * The base Ambience sheets come first in both combined lists, which differ only by the iframe
   * entry.
   */
  val all         = Ambience.all ++ CMS.all
  val allNoIframe = Ambience.all ++ CMS.allNoIframe
}
