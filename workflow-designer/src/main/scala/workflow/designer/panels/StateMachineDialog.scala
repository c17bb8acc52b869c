/*
 * Modal dialog that adds a state machine, or edits one when stateMachine is given. It offers a
 * name field and an initial-zoom choice. OK trims and checks the name, then passes the name and
 * the zoom to cp.doEdit or cp.doAdd and closes the dialog. Callers open it with show, which fades
 * it in and focuses the name field.
 */
package workflow.designer.panels

import com.alvator.jquery.{Alert, ButtonBar, FormTable, I18N, Input, ModalDialog, Select, jQuery2Ext}
import org.querki.jquery.JQuery
import workflow.model._

class StateMachineDialog(
  cp: CenterPanel,
  stateMachine: Option[StateMachine],
  existingNames: Set[StateMachineName]
) extends ModalDialog("workflow-sm") {

  val isAdd = stateMachine.isEmpty
  val editName = stateMachine map (_.name)
  if (stateMachine.isDefined) title.text(I18N.lookup("Title.EditStateMachine"))
  else title.text(I18N.lookup("Title.AddStateMachine"))
  dlgBody.css("margin", "0.5rem")

  val form = new FormTable(dlgBody).fullWidth()

  val inputNameField: JQuery = Input(`type` = "text").value(editName getOrElse "")
  val name = form.addField(I18N.lookup("StateMachine.Name"), inputNameField)

  /**
   * Each option pairs the zoom's display label with its percentage as a string, which is what the
   * select reports as its value.
   */
  val zoomChoices = Select(
    List(25, 50, 75, 100, 125, 150) map { s =>
      val s1 = Zoom.toStringValue(Zoom.intToZoom(s))
      (s1, s.toString)
    }
  )
  val zoom = form.addField(I18N.lookup("StateMachine.InitZoom"), zoomChoices)
  // Preselects the edited machine's zoom, or Zoom100 when adding.
  zoomChoices.value(Zoom.toIntValue(stateMachine.map(sm => sm.initZoom).getOrElse(Zoom100)).toString)

  val bar = form.addButtonBar()
  bar.div.css("margin-top", "0.5rem")
  bar.addRight(I18N.lookup("UI.Cancel"), Some(onCancel _)).css("margin-left", "0.5rem")
  bar.addRight(I18N.lookup("UI.OK"), Some(onOk _))

  def show(): Unit = {
    fadeIn(500)
    setFocus(inputNameField)
  }

  def onOk(): Unit = {
    val newName = StateMachineName(inputNameField.valueString.trim)
    // A value that is not a number falls back to 100.
    val newZoom = Zoom.intToZoom(zoom.valueString().trim.toIntOption.getOrElse(100))
    if (newName.isEmpty) {
      Alert.warn(I18N.lookup("UI.NameRequired"))
    } else if (newName != editName.getOrElse("") && existingNames.contains(newName)) {
      Alert.warn(I18N.lookup("UI.NameAlreadyUsed"))
    } else {
      stateMachine match {
        case Some(sm) => cp.doEdit(sm, newName, newZoom)
        case None     => cp.doAdd(newName, newZoom)
      }
      // The dialog closes only after a successful add or edit, so either warning leaves it open
      // for correction.
      close()
    }
  }

  def onCancel(): Unit = {
    close()
  }

}
