/*
 * Builds a CSS file for one page as a ZipItem. build joins three parts: rule blocks from
 * getPageCSS, a literal @ELX_CMS_CSS_CUSTOM@ marker line, and root style text from getCSS. The
 * file is named after the page's URL name and encoded as UTF-8.
 */
package ambience.cms.management.snapshots

import java.nio.charset.StandardCharsets

import ambience.cms.designer.runtime.{ItemRenderer, PageSystem}
import ambience.cms.item.CSSMap
import ambience.cms.management.ZipItem
import ambience.cms.management.pages.MergedPageSystemInfo
import ambience.cms.Lenses
import com.alvator.arch.LoggingHelper2

object PageStyleHelper extends LoggingHelper2 {
  def build(info: MergedPageSystemInfo) = {
    val pageName = info.pageInfo.urlPageName
    val content =
      s"""
      |${getPageCSS(info.pageSystem)}
      |
      |@ELX_CMS_CSS_CUSTOM@
      | 
      |${getCSS(info)}
    """.stripMargin
    val name = s"$pageName.css"
    val bytes = content.getBytes(StandardCharsets.UTF_8)
    ZipItem(name, bytes)
  }

  def getCSS(info: MergedPageSystemInfo) = {
    info.pageSystem.root.map { r =>
      val tCss = Lenses.Style.getOption(r.json).getOrElse("").trim
      val pCss = Lenses.Style2.getOption(r.json).getOrElse("").trim
      // Yields "" when there is no root or both styles are empty; if only one is set, the final
      // trim drops the stray newline.
      if (tCss.nonEmpty || pCss.nonEmpty) {
        s"$tCss\n$pCss".trim
      } else ""
    }.getOrElse("")
  }

  def getPageCSS(ps: PageSystem) =
    // Maps with no entries are filtered out, so an item without declarations emits no empty
    // selector block.
    ps.items.map(pi => ItemRenderer.buildCSSMaps(pi)).flatten.filter(_.map.nonEmpty).map(fmtCSS).mkString("", "\n", "")

  def fmtCSS(cssMap: CSSMap) = {
    s"""#${cssMap.itemId} {
${cssMap.map.map {case (key, v) => s" $key : ${v};"}.mkString("\n")}
}""".stripMargin
  }
}
