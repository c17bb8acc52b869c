/*
 * Exposes the "Dashboards" collection to workgroup operations by registering itself with
 * WorkgroupsAPI when constructed. Listing and counting artifacts, and removing a workgroup, all
 * resolve the collection lazily and then delegate to Workgroups, using the dashboard manager's
 * unique key where a key is needed. Uploads go through UploadHandler instead.
 */
package ambience
package dashboards

// 3rd party imports
import com.alvator.arch.Elixir._
import com.alvator.arch.LogMessage
import com.alvator.codex.{CodexCollection, CodexDB}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
// Application imports
import api.WorkgroupsAPI
import api.WorkgroupsAPI.ArtifactSupplier
import dashboards.etl.UploadHandler
import framework.Workgroups
import framework.Workgroups.WorkgroupId
import module.UserDB.User

class WorkgroupSupport(module: DashboardModule) extends ArtifactSupplier {

  // Each constructed instance registers itself as a supplier.
  WorkgroupsAPI.addArtifactSupplier(this)

  lazy val manager: DashboardManager = module.dashboardManager

  /**
   * The collection is looked up by name on first use, and the same Task is reused after that.
   */
  lazy val cltnT: Task[CodexCollection] =
    get[CodexDB] getCodexCollection "Dashboards"

  def id: String = module.id

  def label: String = "Dashboards"

  def fileExtension: String = ".dashboard.json"

  /** Return an `Observable` of artifacts associated with the specified
    * workgroup, `workgroup` .
    */
  def artifactsWithWorkgroup(
    user: User, workgroup: String
  ): Observable[Json] =
    // The collection Task is lifted into an Observable so that flatMap can stream that workgroup's
    // artifacts.
    Observable.fromTask(cltnT) flatMap
    (Workgroups.artifactsWithWorkgroup(user, _, manager.uniqueKey, WorkgroupId(workgroup)))

  /** Return the number of artifacts associated with the specified
    * workgroup, `workgroup` .
    */
  def artifactCountWithWorkgroup(
    user: User, workgroup: String
  ): Task[Int] =
    cltnT flatMap (Workgroups.artifactCountWithWorkgroup(user, _, manager.uniqueKey, WorkgroupId(workgroup)))

  // ArtifactSupplier implementation:

  def upload(user: User, json: Json, overwrite: Boolean): Task[LogMessage] =
    // The third argument is passed as None; only the message from the upload result is returned.
    UploadHandler.handleUpload(user, json, None, overwrite).map(_.msg)

  def remove(workgroupId: String): Task[Unit] =
    // Removes this workgroup from every artifact in the collection; no user is involved.
    cltnT flatMap (Workgroups.removeWorkgroupFromAllArtifacts(_, WorkgroupId(workgroupId)))
}
