/*
 * Manages a list of workflow records held as raw JSON. Records come from IO.loadWorkflows and are
 * wrapped in Workflow, whose accessors read fields through JSON lenses and feed the table columns.
 * Edit and delete are offered per row; role, workgroup, enable and download actions work on the
 * selected ids. Each server call that changes records is followed by refreshT, so currentRecords
 * is reloaded before later steps read it. The role and workgroup dialogs open with only the values
 * common to all selected records.
 */
package workflow.management

import scala.scalajs.js

import io.circe.Json

import com.alvator.arch.JsonHolder
import com.alvator.ui.manager.ManagerField._
import com.alvator.ui.manager.StandardColumns._
import com.alvator.ui.manager.StandardLenses._
import com.alvator.ui.MenuPopup
import com.alvator.json.JsonLens.root
import com.alvator.ui.StandardIcons
import com.alvator.jquery.Browser
import com.alvator.jquery.ConfirmedActionT
import com.alvator.jquery.I18N
import com.alvator.ui.manager._

import monix.eval.Task
import monix.execution.Scheduler

import monocle.Optional

import ambience.frame.Global
import ambience.framework.LensHelpers._
import ambience.SetRolesDialog
import ambience.SetWorkgroupsDialog

import workflow.model.WorkflowId
import workflow.model.WorkflowName

object WorkflowPanel
  extends ManagerPanel[WorkflowPanel.Workflow]
    with SetRolesDialog.Host
    with SetWorkgroupsDialog.Host {

  /**
   * Each lens yields None when its field is missing or has another JSON type, so every accessor
   * below returns an Option.
   */
  val IdLens: Optional[Json, String] = root._id.string
  val Name: Optional[Json, String] = root.name.string
  val Owner: Optional[Json, String] = root.owner.string
  val OwnerName: Optional[Json, String] = root.ownerName.string
  val Database: Optional[Json, String] = root.database.string
  val Collection: Optional[Json, String] = root.collection.string
  val ChainsetId: Optional[Json, String] = root.chainsetId.string
  val ChainsetName: Optional[Json, String] = root.chainsetName.string
  val EnabledLens: Optional[Json, Boolean] = root.enabled.boolean

  val managerIO: ManagerIO = new ManagerIO("workflows")

  /**
   * Lazy, so privileges are read once, on first use, and cached for the life of the object.
   */
  lazy val privileges: js.Array[String] = Global.elx.parameters.privileges
  lazy val canEdit: Boolean = privileges.contains("mod-workflows-edit")
  /**
   * View is allowed if either of the two privilege strings is present.
   */
  lazy val canView: Boolean = privileges.contains("mod-workflow") ||
    privileges.contains("mod-workflow-edit")

  def getWorkgroupIds(json: Json): List[String] =
    // A missing field, or one that does not decode as a list of strings, gives Nil instead of an
    // error.
    json.hcursor.downField("workgroups").as[List[String]].getOrElse(Nil)

  case class Workflow(json: Json)
    extends JsonHolder {

    def map(fn: Json => Json): Workflow = Workflow(fn(json))

    def id: Option[String] = IdLens.getOption(json)
    def name: Option[String] = Name.getOption(json)
    def database: Option[String] = Database.getOption(json)
    def collection: Option[String] = Collection.getOption(json)
    def chainsetName: Option[String] = ChainsetName.getOption(json)
    def chainsetId: Option[String] = ChainsetId.getOption(json)
    def owner: Option[String] = Owner.getOption(json)
    def ownerName: Option[String] = OwnerName.getOption(json)
    /**
     * A missing or non-boolean enabled field counts as disabled.
     */
    def enabled: Boolean = EnabledLens.getOption(json).getOrElse(false)

    def roles: List[String] = getAccessRoleIds(json)
    def workgroups: List[String] = getWorkgroupIds(json)
  }

  def hasWorkgroups: Boolean = true

  /**
   * Empty record: all Option accessors return None and enabled is false.
   */
  val pure: Workflow = Workflow(Json.obj())

  def defaultExtension: String = ".workflow.json"

  def uploadUrl: String = "workflows/upload"

  /**
   * Column order here is the display order, with the name column linking to the workflow page.
   */
  def buildColumns(): List[ManagerField[_]] = List[ManagerField[_]](
    HyperlinkField(I18N.lookup("Workflow.Name"), HyperlinkLens("workflow", _ => canView)),
    LozengeField(I18N.lookup("Workflow.Database"), Database andThen toLozenge("Lozenge.")),
    StringField(I18N.lookup("Workflow.Collection"), Collection),
    StringField(I18N.lookup("Workflow.Chainset"), ChainsetName),
    StandardColumns.Owner,
    Workgroups,
    Roles,
    LastModified,
    Enabled
  )

  lazy val EditAction: ManagerPanel.Action[Workflow] =
    ManagerPanel.Action(StandardIcons.Class.Edit, I18N.lookup("UI.Edit"), w => doEdit(w))

  lazy val DeleteAction: ManagerPanel.Action[Workflow] =
    ManagerPanel.Action(StandardIcons.Class.Delete, I18N.lookup("UI.Delete"), doDelete)

  def getActions(wf: Workflow): List[ManagerPanel.Action[Workflow]] = {
    // A record with no owner field is never owned, so it gets no row actions.
    val isOwner: Boolean = wf.owner.contains(Global.elx.parameters.userid)
    // Edit and delete share one rule, for example owner "u1", current user "u1" and canEdit true
    // gives [Edit, Delete], and any failed check gives an empty list.
    val optEdit: Option[ManagerPanel.Action[Workflow]] = if (isOwner && canEdit) Some(EditAction) else None
    val optDelete: Option[ManagerPanel.Action[Workflow]] = if (isOwner && canEdit) Some(DeleteAction) else None
    List(optEdit, optDelete).flatten
  }

  def getBulkActions: Task[List[MenuPopup.Action]] = Task {
    import com.alvator.ui.manager.BulkActions._
    // With nothing selected the bulk menu has no entries.
    if (selection.selected.nonEmpty)
      List(
        SetRoles(doSetRoles()),
        SetWorkgroups(doSetWorkgroups()),
        Download(doDownload()),
        SetEnabledTrue(doSetEnabled(true)),
        SetEnabledFalse(doSetEnabled(false))
      )
    else
      Nil
  }

  def wrap(json: Json): Workflow = Workflow(json)

  def doEdit(w: Workflow): Unit = {
    val dlg = new EditWorkflowDialog(w)
    dlg.fadeIn(200)
  }

  def loadT: Task[List[Workflow]] = IO.loadWorkflows

  def workflowRecords: List[Workflow] = currentRecords

  def doAdd(): Unit = {
    // Reloading first means the dialog checks new names against the latest server data.
    refreshT.map { _ =>
      val existing: Map[WorkflowName, WorkflowId] =
        // Records lacking a name or an id are left out, and if two records share a name, toMap
        // keeps the id of the later one.
        currentRecords.flatMap(r =>
          for {
            name <- r.name.map(WorkflowName(_))
            id <- r.id.map(WorkflowId(_))
          } yield name -> id
        )
        .toMap

      val dlg: AddWorkflowDialog = new AddWorkflowDialog(existing)
      dlg.show()
    }.runAsyncAndForget(Scheduler.global)
  }

  def doOpen(wf: Workflow): Unit = {
    // A record without an id opens nothing.
    wf.id.foreach( id => Browser.open("workflow/" + id + "/index.html", "_self"))
  }

  def doSaveT(wf: Workflow): Task[Unit] =
    // The JSON is sent in compact form, then the list is reloaded.
    IO.save(wf.json.noSpaces).flatMap(_ => refreshT)

  def doSetRoles(): Unit = {
    val ids: Set[String] = selection.selected
    val initialRoles: List[String] = getInitialRoles(ids)
    val dlg: SetRolesDialog = new SetRolesDialog(this, ids, initialRoles)
    dlg.fadeIn(200)
  }

  // Roles shared by every selected workflow
  def getInitialRoles(values: Set[String]): List[String] = {
    // Selected ids with no loaded record are skipped, and a selection that matches no record gives
    // Nil.
    val chosen: List[WorkflowPanel.Workflow] = currentRecords.filter(r => r.id.exists(values.contains))
    val list: List[List[String]] = chosen.map(_.roles)
    list match {
    case Nil => Nil
    // Intersects pairwise from the first list, so [a, b] and [b, c] give [b].
    case head :: tail => tail.foldLeft(head)((a, b) => a.intersect(b))
    }
  }

  def doSetRoles(ids: Set[String], roles: List[String]): Task[Unit] =
    managerIO.setRoles(ids, roles).flatMap(_ => refreshT)

  def doSetWorkgroups(): Unit = {
    val ids: Set[String] = selection.selected
    val initialWorkgroups: List[String] = getInitialWorkgroups(ids)
    val dlg: SetWorkgroupsDialog = new SetWorkgroupsDialog(this, ids, initialWorkgroups)
    dlg.fadeIn(200)
  }

  // Workgroups shared by every selected workflow
  def getInitialWorkgroups(values: Set[String]): List[String] = {
    val chosen: List[WorkflowPanel.Workflow] = currentRecords.filter(r => r.id.exists(values.contains))
    val list: List[List[String]] = chosen.map(_.workgroups)
    list match {
    case Nil => Nil
    case head :: tail => tail.foldLeft(head)((a, b) => a.intersect(b))
    }
  }

  /**
   * The parameter named roles carries the workgroup ids passed to setWorkgroups.
   */
  def doSetWorkgroups(ids: Set[String], roles: List[String]): Task[Unit] =
    managerIO.setWorkgroups(ids, roles).flatMap(_ => refreshT)

  def doSetEnabled(b: Boolean): Unit = {
    val ids: Set[String] = selection.selected
    managerIO.setEnabled(ids, b).flatMap(_ => refreshT).runAsyncAndForget(Scheduler.global)
  }

  def doDownload(): Unit = {
    val ids: Set[String] = selection.selected
    managerIO.download(ids, "workflow.json").runAsyncAndForget(Scheduler.global)
  }

  def doDelete(wf: Workflow): Unit = {
    // The fallback keeps the confirm text readable when the record has no name.
    val name: String = Name.getOption(wf.json).getOrElse("<unknown>")

    // undoDelete takes the id string that yesDelete yields, so the undo can restore the same
    // record.
    ConfirmedActionT.runT("Delete Workflow " + name + "?", "Workflow " + name + " deleted")(
      yesDelete(wf),
      undoDelete
    ).runAsyncAndForget(Scheduler.global)
  }

  def yesDelete(wf: Workflow): Task[String] =
    wf.id.map { id =>
      IO.delete(id).flatMap { reply =>
        println("Delete: " + reply)
        // Yields the deleted id only after the list has been reloaded.
        refreshT.as(id)
      }
    }.getOrElse {
      // Thrown when yesDelete is called, not as a failed Task, because getOrElse runs before any
      // Task exists.
      throw new RuntimeException("No workflow id available")
    }

  def undoDelete(id: String): Task[Unit] =
    IO.undelete(id).flatMap(_ => refreshT)
}
