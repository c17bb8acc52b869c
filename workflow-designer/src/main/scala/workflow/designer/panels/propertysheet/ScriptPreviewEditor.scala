/*
 * Shows a read-only, JavaScript-highlighted Ace editor in a 150px-tall div appended to the given
 * parent. The Ace instance is created lazily by the first content call, which also loads the text
 * and resizes it. Until then, resize and destroy leave the editor alone.
 */
package workflow.designer.panels.propertysheet

import java.util.UUID

import com.alvator.facades.ace.{ace, Editor}
import com.alvator.jquery.Div
import org.querki.jquery._

class ScriptPreviewEditor(parent: JQuery) {

  /**
   * The random suffix keeps the element id unique, so ace.edit(id) binds to this preview's div
   * even when several previews are on the page.
   */
  val id        = "chains-preview-editor-" + UUID.randomUUID().toString
  val div       = Div().css("position", "relative").appendTo(parent).css("width", "100%").css("height", "150px")
  val editorDiv = Div()
    .appendTo(div)
    .attr("id", id)
    .css("width", "100%")
    .css("height", "100%")
    .css("top", "0")
    .css("right", "0")
    .css("bottom", "0")
    .css("left", "0")

  private var editor: Option[Editor] = None

  /**
   * The isEmpty guard makes repeated content calls reuse one editor instead of creating another
   * Ace instance on the same div.
   */
  private def init(): Unit = if (editor.isEmpty) {
    editor = Some(ace.edit(id))
    editor.foreach { e =>
      e.session.setMode("ace/mode/javascript")
      e.renderer.setShowGutter(false)
      e.setReadOnly(true)
      editorDiv.find(".ace_cursor-layer").hide()
      editorDiv.find(".ace_marker-layer").hide()
      editorDiv.find(".ace_scroller").css("cursor", "pointer")
    }
  }

  def content(content: Option[String]): Unit = {
    init()
    content.foreach { c =>
      editor.foreach { e =>
        e.setValue(c)
        e.clearSelection()
      }
    }
    resize()
  }

  def resize(): Unit = editor.foreach { e => e.resize() }

  def destroy(): Unit = {
    editor.foreach(_.destroy())
    div.remove()
  }
}
