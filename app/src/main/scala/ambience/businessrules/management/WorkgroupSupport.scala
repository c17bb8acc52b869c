/*
 * Lets the workgroups feature treat business rules as artifacts. Stored rule documents can be
 * listed and counted per workgroup, files can be imported through the business-rules upload
 * handler, and a workgroup can be removed from every rule. Each collection operation first
 * resolves the manager's collection task, then delegates to shared workgroup helpers keyed by the
 * manager's unique key.
 */
package ambience.businessrules.management

import ambience.framework.Workgroups.WorkgroupId
import ambience.api.WorkgroupsAPI.ArtifactSupplier
import ambience.framework.Workgroups
import ambience.api.WorkgroupsAPI
import ambience.module.UserDB.User
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import com.alvator.arch.LogMessage

class WorkgroupSupport(module: BRManagementModule) extends ArtifactSupplier {
  // Registers this supplier with the workgroups API on construction
  WorkgroupsAPI.addArtifactSupplier(this)

  lazy val manager = BRManager
  def id = module.id
  def label = "Business Rules"
  def fileExtension = ".business-rules.json"

  def artifactsWithWorkgroup(user: User, workgroup: String): Observable[Json] = {
    // The collection task is lifted into a one-element stream so the per-workgroup stream can be
    // flattened from it.
    Observable.fromTask(manager.cltnT) flatMap {
      cltn => Workgroups.artifactsWithWorkgroup(user, cltn, manager.uniqueKey)(WorkgroupId(workgroup))
    }
  }

  def artifactCountWithWorkgroup(user: User, workgroup: String): Task[Int] = {
    manager.cltnT.flatMap(
      Workgroups.artifactCountWithWorkgroup(user, _, manager.uniqueKey)(WorkgroupId(workgroup))
    )
  }

  def upload(user: User, json: Json, overwrite: Boolean): Task[LogMessage] = {
    // No extra argument is given, and only the result's log message is returned.
    UploadHandler.handleUpload(user, json, None, overwrite)
      .map(_.msg)
  }

  def remove(workgroupId: String): Task[Unit] = {
    manager.cltnT flatMap (Workgroups.removeWorkgroupFromAllArtifacts(_)(WorkgroupId(workgroupId)))
  }
}
