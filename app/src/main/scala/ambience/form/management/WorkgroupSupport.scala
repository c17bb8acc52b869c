/*
 * Exposes forms to the workgroups API as an artifact supplier and registers itself on
 * construction. Listing, counting and removal each fetch the Forms codex collection first, then
 * delegate to Workgroups helpers with the workgroup id wrapped. Listing and counting also pass the
 * form manager's unique key. Uploads go through UploadHandler, passing None, and return only its
 * log message.
 */
package ambience.form.management

import ambience.api.WorkgroupsAPI
import ambience.api.WorkgroupsAPI.ArtifactSupplier
import ambience.framework.Workgroups
import ambience.framework.Workgroups.WorkgroupId
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.codex.CodexDB
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

class WorkgroupSupport(module: FormManagementModule) extends ArtifactSupplier {

  lazy val manager: FormManager = module.formManager
  lazy val cltnT = Elixir.get[CodexDB].getCodexCollection("Forms")

  def id = module.id
  def label = "Forms"
  def fileExtension = ".form.json"
  def artifactsWithWorkgroup(user: User, workgroup: String): Observable[Json] =
    Observable.fromTask(cltnT).flatMap { cltn =>
      Workgroups.artifactsWithWorkgroup(user, cltn, manager.uniqueKey)(WorkgroupId(workgroup))
    }
  def artifactCountWithWorkgroup(user: User, workgroup: String): Task[Int] =
    cltnT.flatMap { cltn =>
      Workgroups.artifactCountWithWorkgroup(user, cltn, manager.uniqueKey)(WorkgroupId(workgroup))
    }

  def upload(user: User, json: Json, overwrite: Boolean): Task[LogMessage] =
    UploadHandler.handleUpload(user, json, None, overwrite).map(_.msg)

  def remove(workgroupId: String): Task[Unit] =
    cltnT.flatMap(Workgroups.removeWorkgroupFromAllArtifacts(_)(WorkgroupId(workgroupId)))

  // Runs in the constructor, so each instance registers itself; manager and cltnT are lazy, so
  // neither is evaluated by registration.
  WorkgroupsAPI.addArtifactSupplier(this)
}
