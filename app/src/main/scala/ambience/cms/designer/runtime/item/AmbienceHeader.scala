/*
 * Renders the header page item as a div prepared by buildNoStyle, then fills it with the nodes
 * parsed from the themed header fragment. The file is read through ThemedFileSystemHelper, and the
 * div is returned whether or not the read succeeds.
 */
package ambience.cms.designer.runtime.item

import java.nio.charset.StandardCharsets
import java.nio.file.{Path, Paths}

import ambience.cms.{PageItem, ThemedFileSystemHelper}
import ambience.cms.designer.runtime.{HTMLParser, ItemRenderer, LayoutContext}
import ambience.cms.item.AmbienceHeaderBase
import ambience.cms.item.VDOMUtil.VE
import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object AmbienceHeader
  extends ItemRenderer
    with AmbienceHeaderBase
    with LoggingHelper2 {

  /**
   * Relative name handed to ThemedFileSystemHelper.getBytes on every render.
   */
  val path: Path = Paths.get("_header.html")

  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val div = VE.div()
    buildNoStyle(pi, div)

    // Append the themed header fragment; on a read failure, log it and keep the empty div
    ThemedFileSystemHelper.getBytes(path) map {
      case Left(msg) =>
        log.error(msg)
        div

      case Right(bytes) =>
        val s = new String(bytes, StandardCharsets.UTF_8)
        // Parsed nodes are appended in order, after whatever buildNoStyle added.
        HTMLParser(HTMLParser.HTMLFragment(s)) foreach { child =>
          div.append(child)
        }
        div
    }
  }

}
