/*
 * Modal dialog for editing one workflow's properties through a PropertiesPanel. On OK, the panel's
 * values are applied to the workflow, checked for required fields and a unique name, then saved
 * asynchronously. A failed check shows its message as a warning and keeps the dialog open.
 */
package workflow.management

import com.alvator.jquery.{Alert, ButtonBar, I18N, ModalDialog}
import monix.execution.Scheduler
import workflow.management.WorkflowPanel.Workflow

class EditWorkflowDialog(wf: Workflow) extends ModalDialog("workflow-edit-dialog") {
  title().text(I18N.lookup("Workflow.Edit"))
  dlgBody().addClass("dlg-form-body")

  val props = new PropertiesPanel(wf).appendTo(dlgBody())

  ButtonBar.withOkCancelButtons(dlgBody(), onOk, close)

  def onOk: Unit = {
    getValidatedChanges() match {
      // The dialog closes only after the save completes successfully; if the save fails, close is
      // never reached.
      case Right(newWorkflow) => WorkflowPanel.doSaveT(newWorkflow).map(_ => close()).runAsyncAndForget(Scheduler.global)
      case Left(msg) => Alert.warn(msg)
    }
  }

  def getValidatedChanges(): Either[String, Workflow] = {
    val newWF = setFields(wf)
    val optId = newWF.id
    val name = newWF.name.getOrElse("")
    val database = newWF.database.getOrElse("")
    val collection = newWF.collection.getOrElse("")
    val chainsetId = newWF.chainsetId.getOrElse("")

    // The checks run in this order and only the first failing one is reported, so a missing name
    // is reported even before definitions load.
    if (name.isEmpty) {
      Left(I18N.lookup("UI.NameRequired"))
    } else if (!props.hasLoaded) {
      Left(I18N.lookup("Workflow.DatabaseDefinitionsNotLoaded"))
    } else if (database.isEmpty) {
      Left(I18N.lookup("Workflow.DatabaseRequired"))
    } else if (collection.isEmpty) {
      Left(I18N.lookup("Workflow.CollectionRequired"))
    } else if (chainsetId.isEmpty) {
      Left(I18N.lookup("Workflow.ChainsetRequired"))
    } else if (!validWorkflowName(optId, name)) {
      Left(I18N.lookup("UI.NameAlreadyUsed"))
    } else {
      Right(newWF)
    }
  }

  // A name is valid if no workflow uses it, or only the workflow being edited does
  def validWorkflowName(optId: Option[String], name: String): Boolean = {
    // Workflows without both a name and an id are skipped; with duplicate names toMap keeps the
    // last id, e.g. ("A","1"),("A","2") maps A to 2.
    val nameIdMap = WorkflowPanel.workflowRecords.flatMap(d => d.name flatMap (n => d.id map(id => n -> id))).toMap
    nameIdMap.get(name) match {
      case Some(id) => optId.contains(id)
      case _ => true
    }
  }

  def setFields: Workflow => Workflow = in =>
    in.map(props.save)
}
