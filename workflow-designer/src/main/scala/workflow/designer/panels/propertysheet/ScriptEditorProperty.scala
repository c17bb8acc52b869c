/*
 * Provides a sheet property for a script value: it shows the script in a preview and opens a full
 * ScriptEditor when the preview is clicked. Edits come back through contentChanged, which stores
 * the script, refreshes the preview, sets the mode to EditMode and calls onChange. load and save
 * go through the caller's loadFN and saveFN.
 */
package workflow.designer.panels.propertysheet

import com.alvator.jquery.I18N
import com.alvator.ui.HPanel
import com.alvator.ui.properties.{BasicProperty, Property, PropertySheet}
import io.circe._
import org.querki.jquery._
import workflow.designer.panels.editor.ScriptEditor
import workflow.designer.{ClientState, EditMode, OpenEditor, WebApplication}

class ScriptEditorProperty(val propertyName: String,
                           ps: PropertySheet,
                           onChange: () => Unit,
                           label: String,
                           loadFN: Json => String,
                           saveFN: (String, Json) => Json
                          ) extends BasicProperty(ps, label) {

  /**
   * None stands for an empty script; save passes it on as an empty string.
   */
  private var script: Option[String] = None

  val container = new HPanel("property-editor-container")
    .div()
    .appendTo(div())
    .attr("title", I18N.lookup("PropertySheet.ClickToOpenEditor"))
    .click(() => openEditor())

  val previewEditor: ScriptPreviewEditor = new ScriptPreviewEditor(container)

  def openEditor() = {
    val e = new ScriptEditor(script, content => contentChanged(content))
    WebApplication.action(OpenEditor(e))
  }

  def contentChanged(content: String): Unit = {
    script = if (content.isEmpty) None else Some(content)
    text(script.getOrElse(""))
    // The mode is set to EditMode through updateStateSilently before onChange runs.
    WebApplication.updateStateSilently((cs: ClientState) => cs.copy(
      mode = EditMode
    ))
    onChange()
  }

  def text(text: String): Unit = previewEditor.content(Some(text))

  def load(json: Json): Unit = {
    val s = loadFN(json)
    script = if (s.isEmpty) None else Some(s)
    text(script.getOrElse(""))
  }

  override def save(json: Json): Json = saveFN(script.getOrElse(""), json)
}

object ScriptEditorProperty {
  /**
   * The sheet is taken in a second parameter list, so a caller can fix the other arguments and
   * hand the sheet in later.
   */
  def apply(
    propertyName: String,
    onChange: () => Unit,
    label: String,
    loadFN: Json => String,
    saveFN: (String, Json) => Json
  ) (ps: PropertySheet): Property =
    new ScriptEditorProperty(propertyName, ps, onChange, label, loadFN, saveFN)
}
