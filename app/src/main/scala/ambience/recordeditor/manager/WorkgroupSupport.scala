/*
 * Exposes record editors to the workgroup API as an artifact supplier, registering itself with
 * WorkgroupsAPI when constructed. Listing, counting and workgroup-removal calls resolve the
 * record-editor collection task and delegate to Workgroups, keyed by the manager's uniqueKey.
 * Uploads go through UploadHandler with no name, and only the result's message is returned.
 */
package ambience.recordeditor.manager

import ambience.api.WorkgroupsAPI.ArtifactSupplier
import ambience.framework.Workgroups.WorkgroupId
import ambience.framework.Workgroups
import ambience.module.UserDB.User
import ambience.recordeditor.RecordEditorManagementModule
import com.alvator.arch.LogMessage
import com.alvator.codex.CodexCollection
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

class WorkgroupSupport(module: RecordEditorManagementModule) extends ArtifactSupplier:
  { ambience.api.WorkgroupsAPI.addArtifactSupplier(this) }

  /**
   * Being lazy, module.recordEditorManager is read only when uniqueKey is first used, not at
   * construction.
   */
  final lazy val manager: RecordEditorManager = module.recordEditorManager

  import manager.uniqueKey

  lazy val cltnT: Task[CodexCollection] = Collections.recordEditorsT

  def id: String = WorkgroupSupport.this.module.id
  def label: String = "Record Editors"
  def fileExtension: String = ".record-editor.json"

  def artifactsWithWorkgroup(user: User, workgroup: String): Observable[Json] =
    Observable.fromTask(cltnT).flatMap { cltn =>
      Workgroups.artifactsWithWorkgroup(user, cltn, uniqueKey, WorkgroupId(workgroup))
    }

  def artifactCountWithWorkgroup(user: User, workgroup: String): Task[Int] =
    cltnT.flatMap(Workgroups.artifactCountWithWorkgroup(user, _, uniqueKey, WorkgroupId(workgroup)))

  def upload(user: User, json: Json, overwrite: Boolean): Task[LogMessage] =
    UploadHandler.handleUpload(user, json, None, overwrite).map(_.msg)

  def remove(workgroupId: String): Task[Unit] =
    cltnT.flatMap(Workgroups.removeWorkgroupFromAllArtifacts(_, WorkgroupId(workgroupId)))
