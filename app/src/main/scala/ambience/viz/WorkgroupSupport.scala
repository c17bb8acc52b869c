/*
 * Supplies a visualisation module's artifacts to the workgroups API. Constructing an instance
 * registers it as a supplier. Each query or removal first resolves the "Visualisations" codex
 * collection, then hands that collection, the module's unique key and a WorkgroupId to the
 * Workgroups helpers. Uploads skip the collection and go straight to the upload handler.
 */
package ambience
package viz

import com.alvator.arch.Elixir._
import com.alvator.arch.LogMessage
import com.alvator.codex.{CodexCollection, CodexDB}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import api.WorkgroupsAPI
import api.WorkgroupsAPI.ArtifactSupplier
import framework.Workgroups
import framework.Workgroups.WorkgroupId
import module.UserDB.User

/** The visualisations of a workgroup, for the workgroups module (registered on construction). */
class WorkgroupSupport(module: VizManagementModule) extends ArtifactSupplier {

  WorkgroupsAPI.addArtifactSupplier(this)

  /**
   * Lazy, so the same Task value is built once and reused, but a Monix Task runs its lookup again
   * each time it is run.
   */
  lazy val cltnT: Task[CodexCollection] = get[CodexDB] getCodexCollection "Visualisations"

  def id: String = module.id

  def label: String = module.name

  def fileExtension: String = module.vizManager.extension

  def artifactsWithWorkgroup(user: User, workgroup: String): Observable[Json] =
    Observable.fromTask(cltnT) flatMap
      (Workgroups.artifactsWithWorkgroup(user, _, module.vizManager.uniqueKey, WorkgroupId(workgroup)))

  def artifactCountWithWorkgroup(user: User, workgroup: String): Task[Int] =
    cltnT flatMap (Workgroups.artifactCountWithWorkgroup(user, _, module.vizManager.uniqueKey, WorkgroupId(workgroup)))

  def upload(user: User, json: Json, overwrite: Boolean): Task[LogMessage] =
    // The third argument is passed as None, and only the msg of the handler's result reaches the
    // caller.
    manager.UploadHandler.handleUpload(user, json, None, overwrite).map(_.msg)

  def remove(workgroupId: String): Task[Unit] =
    cltnT flatMap (Workgroups.removeWorkgroupFromAllArtifacts(_, WorkgroupId(workgroupId)))
}
