/*
 * Hosts one BaseEditor at a time in a body between a header (title, Save, Cancel) and a footer.
 * initEditor installs an editor; save keeps it only if validation fails, and cancel always
 * discards it and returns to EditMode. Window resize events go through debouncer.run, then resize
 * sizes the body and tells the editor.
 */
package workflow.designer.panels

import com.alvator.ui._
import com.alvator.ui.StandardIcons._
import org.scalajs.dom
import org.querki.jquery._
import workflow.designer._
import workflow.designer.panels.editor.BaseEditor

class EditorPanel extends FixedPanel("editor-panel")
  with WebComponent[Any, ClientState, ClientAction] {

  val debouncer = new Debounce(250)

  $(dom.window).resize((_: JQueryEventObject) => {
    debouncer.run(resize)
  })

  val header = new HPanel("editor-header").appendTo(this)
  header.div.css("margin-bottom", "5px")
  val body = com.alvator.jquery.Div("").css("position", "relative").appendTo(div)
    .css("border-top","1px solid gray")
  val footer = new HPanel("editor-footer").appendTo(this)

  val titlePanel = new VPanel("").appendTo(header)
  titlePanel.div.css("flex", "1")

  val buttonPanel = new FixedPanel("").appendTo(header)

  val saveBtn = Save().appendTo(buttonPanel.div).click(save _)

  val cancelBtn = Cancel().appendTo(buttonPanel.div).click(cancel _)

  private var editor:Option[BaseEditor] = None

  /**
   * Appends the editor's div to body and remembers it for setState, save, cancel and resize.
   */
  def initEditor(e:BaseEditor):Unit = {
    editor = Some(e)
    e.div.appendTo(body)
  }

  /**
   * Renders only while the editor is hidden, resizing first so the body has its size before
   * render; the mode match has only a wildcard.
   */
  def setState(cs: ClientState): Unit = {
    editor.foreach { e =>
      if(!e.visible) {
        cs.mode match {
           case _ => resize()
             e.render()
        }
      }
    }
  }

  def save():Unit = {
    editor.foreach { e =>
      // validate yields Left when the content is acceptable, Right with a message otherwise
      e.validate() match {
        case Left(_) =>
          e.save()
          e.destroy()
          editor = None
          body.empty()
        // On a rejected edit the editor stays open and the message is only printed.
        case Right(msg) => println(msg)
      }
    }
  }

  def cancel(): Unit = {
    editor.foreach { e =>
      e.destroy()
      editor = None
      body.empty()
    }
    WebApplication.updateStateSilently { cs =>
        cs.copy(mode = EditMode)
    }
  }

  /**
   * Body height is the parent's height minus header and footer, e.g. 600 - 40 - 30 = 530.
   */
  def resize() {
    val p = div.parent()
    val h = p.height() - header.div.height() - footer.div.height()
    body.width(p.width()).height(h)

    editor.foreach { e =>
      e.resize()
    }
  }

}
