/*
 * Builds and runs a modal dialog that creates a workflow from a name, an optional existing
 * workflow to copy, a database, a collection and a chainset. While the dialog is being built it
 * loads the database definitions and then the current workgroup's chainsets in the background, and
 * fills the database and chainset selects from them. Picking a database rebuilds the collection
 * field from those stored definitions. On OK the fields are checked in a fixed order, and the
 * first failure raises a warning. Once all checks pass, IO.create runs, and on success the dialog
 * closes and either opens the new workflow or refreshes the workflow panel.
 */
package workflow
package management

import ambience.frame.Global
import ambience.management.Util
import com.alvator.jquery.*
import com.alvator.ui.Workgroup
import monix.execution.Scheduler.Implicits.global
import org.querki.jquery.JQuery
import workflow.model.*

import scala.concurrent.ExecutionContext

class AddWorkflowDialog(existing: Map[WorkflowName, WorkflowId]) extends ModalDialog("add-workflow-dialog"):

  implicit val exeCxt: ExecutionContext = CrustExecutionContext.global

  title.text(I18N.lookup("Workflow.Add"))
  dlgBody.addClass("dlg-form-body v-form")

  /**
   * Both maps start empty and are filled only when the background load below finishes, so the
   * database change handler reads whatever has arrived by then.
   */
  private var dbdefs: Map[String, List[String]] = Map.empty
  private var chainsets: Map[String, String]    = Map.empty

  val nameField, collectionField = Input("text")
  // First "copy from" choice: start from a blank workflow
  val Blank                      = WorkflowName(I18N.lookup("Workflow.Blank")) -> WorkflowId("")
  // Workflows whose names start with "_" are hidden
  val visible                    = existing.filterNot(_._1.value.startsWith("_"))
  val selectField                =
    // Blank is kept first and the visible workflows follow, sorted by name; each option pairs a
    // workflow name with its id, so onOk reads the id, and Blank gives an empty id.
    Select((Blank :: visible.toList.sortBy(_._1.value)).map(kv =>
      kv._1.value -> kv._2.value
    ))
  val dbField                    = Select()
  val chainsetField              = Select()

  addProperty("Workflow.Name", nameField)
  addProperty("Workflow.CopyFrom", selectField)
  addProperty("Workflow.Database", dbField)
  addProperty("Workflow.Collection", collectionField)
  addProperty("Workflow.Chainset", chainsetField)

  val res =
    // Chainsets are requested only after the database definitions have loaded, and each `_ =` step
    // stores its result in the matching var; with no workgroup the chainsets are loaded for an
    // empty id.
    for
      m <- IO.loadDBDefinitions()
      _ = dbdefs = m
      m <- IO.loadChainsetsForWorkgroup(Workgroup.getValue().map(_.id).getOrElse(""))
      _ = chainsets = m
    yield ()
  res
    .map { _ =>
      Util.setDBField(dbdefs, dbField)
      // The leading empty choice leaves no chainset selected at first, which onOk rejects; the
      // others are sorted by map value, and each pair is swapped to (value, key).
      val chainsetChoices = ("" -> "") :: chainsets.toList.sortBy(_._2).map(kv => kv._2 -> kv._1)
      Select.setOptions(chainsetField, chainsetChoices)
    }
    .runAsyncAndForget
  dbField.change(() => Util.buildCollectionField(dbdefs, dbField.valueString, collectionField))

  ButtonBar.withOkCancelButtons(dlgBody, () => onOk(), () => close())

  def addProperty(
                   i18n: String,
                   jq: JQuery
                 ): Unit =
    val prop = Div("property").appendTo(dlgBody)
    Div("property-label").text(I18N.lookup(i18n)).appendTo(prop)
    jq.appendTo(Div("property-value").appendTo(prop))

  def show(): Unit =
    nameField.value("")
    fadeIn(500)
    setFocus(nameField)

  def onOk(): Unit =
    // Only the name is trimmed before the duplicate check, which tests the full `existing` map, so
    // names starting with "_" that are hidden from the copy list are still rejected.
    val name     = WorkflowName(nameField.valueString.trim)
    val copyFrom = WorkflowId(selectField.valueString)
    if name.value.isEmpty then
      Alert.warn(I18N.lookup("UI.NameRequired"))
      return
    else if existing.keySet.contains(name) then
      Alert.warn(I18N.lookup("UI.NameAlreadyUsed"))
      return
    else if dbField.valueString.trim.isEmpty then
      Alert.warn(I18N.lookup("Workflow.DatabaseRequired"))
      return
    else if collectionField.valueString.trim.isEmpty then
      Alert.warn(I18N.lookup("Workflow.CollectionRequired"))
      return
    else if chainsetField.valueString.trim.isEmpty then
      Alert.warn(I18N.lookup("Workflow.ChainsetRequired"))
      return

    IO.create(name, copyFrom, dbField.valueString.trim, collectionField.valueString.trim, chainsetField.valueString.trim)
      .flatMap {
        // workflow.id is optional, so the new workflow is opened only when an id came back; users
        // without the "mod-workflow" privilege instead get a notice and a panel refresh.
        case Right(workflow) =>
          close()
          // Users allowed to modify workflows go straight to the new one
          if Global.elx().parameters().privileges().contains("mod-workflow") then
            monix.eval.Task.now(workflow.id.map(id => Frame.openWorkflow(id)))
          else
            Alert.info("Workflow Added")
            WorkflowPanel.refreshT()
        // Any Left is reported as an unavailable name, whatever it holds.
        case Left(_)         =>
          Alert.warn(I18N.lookup("UI.NameUnavailable"))
          monix.eval.Task.now(())
      }
      .runAsyncAndForget

  def onCancel(): Unit = close()
