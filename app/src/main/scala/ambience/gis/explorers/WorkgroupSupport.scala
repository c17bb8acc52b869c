/*
 * Exposes GIS explorer documents to the workgroups API; building an instance registers it as an
 * artifact supplier. Listing, counting and workgroup removal resolve the codex collection task,
 * then call the shared Workgroups helpers keyed by the explorer manager's unique key. Uploads go
 * through UploadHandler.
 */
package ambience
package gis
package explorers

import cats.implicits._

import io.circe._

import monix.eval.Task
import monix.reactive.Observable

import com.alvator.codex._

import com.alvator.arch.Elixir

import ambience.api.WorkgroupsAPI
import framework.Workgroups, Workgroups.WorkgroupId
import module.UserDB.User

class WorkgroupSupport(module: ExplorersModule) extends WorkgroupsAPI.ArtifactSupplier {
  // Register this supplier with the workgroups API on construction
  WorkgroupsAPI.addArtifactSupplier(this)

  lazy val manager = module.explorerManager
  /**
   * Lazy, so the Elixir lookup runs on first use rather than during construction; each method
   * flatMaps this Task before querying.
   */
  lazy val cltnT   = Elixir.get[CodexDB].getCodexCollection("GISExplorer")

  def id = module.id
  def label = "GIS Explorer"
  def fileExtension = ".gis-explorer.json"

  def artifactsWithWorkgroup(user: User, workgroup: String): Observable[Json] =
    Observable.fromTask(cltnT).flatMap(
      cltn => Workgroups.artifactsWithWorkgroup(
        user, cltn, manager.uniqueKey, WorkgroupId(workgroup))
    )

  def artifactCountWithWorkgroup(user: User, workgroup: String): Task[Int] =
    cltnT.flatMap(
      cltn => Workgroups.artifactCountWithWorkgroup(
        user, cltn, manager.uniqueKey, WorkgroupId(workgroup))
    )

  def upload(user: User, json: Json, overwrite: Boolean) =
    // The workgroups API receives only the result's message, not the full result.
    UploadHandler.handleUpload(user, json, None, overwrite).map(_.msg)

  def remove(workgroupId: String): Task[Unit] =
    cltnT.flatMap(Workgroups.removeWorkgroupFromAllArtifacts(_, WorkgroupId(workgroupId)))
}
