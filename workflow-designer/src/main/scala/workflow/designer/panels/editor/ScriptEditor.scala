/*
 * Ace-backed JavaScript editor: render attaches Ace to the element with id editor-panel, loads the
 * optional initial content, and mirrors every session change into editorValue, which save and
 * validate read. destroy tears down Ace before emptying the div.
 */
package workflow.designer.panels.editor

import com.alvator.facades.ace._
import com.alvator.jquery._
import org.querki.jquery._

import scala.scalajs.js
import scala.scalajs.js.Any

class ScriptEditor(content: Option[String], onChange: (String) => Unit) extends BaseEditor(content, onChange) {

  private var _visible = false

  val id = "editor-panel"
  val div = Div().attr("id", id).css("width", "100%").css("height", "100%").css("top", "0").css("right", "0").css("bottom", "0").css("left", "0")

  var editor: Editor = _
  var editorValue = ""

  def editorContent: String = editorValue

  def visible: Boolean = _visible

  def render(): Unit = {
    _visible = true

    div.empty()

    // Ace looks the element up by id, so div must already be in the page before render is called.
    editor = ace.edit(id)
    content foreach { c =>
      editorValue = c
      editor.setValue(c, -1)
      editor.focus()
    }

    editor.session.setMode("ace/mode/javascript")
    editor.getSession().on("change", (e: Any) => editorValue = editor.session.getValue())

    resize()
  }

  override def validate: Either[Unit, String] = {
    try {
      // Constructing a Function parses the text as a function body; a syntax error throws and
      // yields Right.
      new js.Function(editorContent)
      Left(())
    } catch {
      case e: Exception => Right("Invalid JavaScript")
    }
  }

  def wrapWithJSFunction(content: String): String = {
    s"function test() { $content }"
  }

  def resize(): Unit = {
    Option(editor).foreach(_.resize())
  }

  override def destroy(): Unit = {
    _visible = false
    Option(editor).foreach(_.destroy())
    super.destroy()
  }

}
