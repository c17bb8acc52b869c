/*
 * Lets the user reorder state machines by dragging their names in a sortable list inside a modal
 * dialog. On OK the sorted names are mapped back to ids through the name map. The center panel is
 * asked to reorder only when that id order differs from the starting one.
 */
package workflow.designer.panels

import com.alvator.ui.StringSorter
import workflow.model._
import com.alvator.jquery.{I18N, ButtonBar, Div, FormTable, ModalDialog}

class StateMachineOrderDialog(
  cp: CenterPanel,
  existingNameId: List[(StateMachineName, StateMachineId)], // in existing order
)
extends ModalDialog("workflow-sm-order"):

  import I18N.{lookup as _t}
  
  val lookup = existingNameId.toMap

  val existingOrder = existingNameId.map(_._2)

  title.text(_t("Title.EditStateMachineOrder"))

  dlgBody.css("margin", "0.5rem")

  val limitHeight = Div("").css("max-height", "15rem").css("overflow-y", "auto")

  val stringSorter = StringSorter(existingNameId.map(_._1.value)) appendTo limitHeight

  val form = new FormTable(dlgBody) fullWidth()

  val order = form addPanel(limitHeight)

  val bar = form addButtonBar()
  bar.div.css("margin-top", "0.5rem")

  bar.addRight(_t("UI.Cancel"), Some(onCancel _)) css("margin-left", "0.5rem")
  bar.addRight(_t("UI.OK"), Some(onOk _))

  def show(): Unit =

    fadeIn(500)

  def onOk(): Unit =

    val newOrder = stringSorter.getOrder().flatMap(s => lookup.get(StateMachineName(s)))
    // Comparing the id lists skips the reorder when nothing moved. The dialog closes either way.
    if existingOrder != newOrder then
      cp.doOrder(existingOrder, newOrder)
    close()

  def onCancel(): Unit = 

    close()
