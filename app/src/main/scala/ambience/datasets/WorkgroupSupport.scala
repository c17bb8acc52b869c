/*
 * Exposes datasets from the "Datasets" collection to the workgroup framework as an artifact
 * supplier, registering itself when constructed. Listing and counting share one filter: the user's
 * dataset access filter, presence of the manager's unique key, and membership in the workgroup.
 * Listing sorts by that key and turns each BSON document into JSON. Uploads go through the upload
 * handler, and removal strips a workgroup from every dataset.
 */
package ambience
package datasets

import api.WorkgroupsAPI.{ArtifactSupplier, addArtifactSupplier, bsonToJson}
import framework.Workgroups.{WorkgroupId, exists, removeWorkgroupFromAllArtifacts, sort, withWorkgroup}
import module.UserDB.User
import UploadHandler.handleUpload

import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.{CodexCollection, CodexDB}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

class WorkgroupSupport (module: DatasetsModule) extends ArtifactSupplier {
  
  // Registration happens in the constructor, so each new instance registers itself.
  addArtifactSupplier (this)

  lazy val manager: DatasetManager = module.datasetManager
  /**
   * memoize means the collection lookup runs once and later calls reuse its result.
   */
  lazy val cltnT: Task[CodexCollection] =
      Elixir.get[CodexDB].getCodexCollection ("Datasets").memoize

  def id: String = module.id
  def label: String = "Datasets"
  def fileExtension: String = ".dataset.json"

  def artifactsWithWorkgroup (user: User, workgroup: String): Observable[Json] =
    Observable.fromTask (cltnT)
      .flatMap (cltn => artifactsWithWorkgroup (user, cltn, manager.uniqueKey, WorkgroupId (workgroup)))

  def artifactCountWithWorkgroup (user: User, workgroup: String): Task[Int] =
    cltnT
      .flatMap (cltn => artifactCountWithWorkgroup (user, cltn, manager.uniqueKey, WorkgroupId (workgroup)))

  def upload (user: User, json: Json, overwrite: Boolean): Task[LogMessage] =
    // Only the log message of the handler's result is returned to the caller.
    handleUpload (user, json, None, overwrite)
      .map (_.msg)

  def remove (workgroupId: String): Task[Unit] =
    cltnT
      .flatMap (cltn => removeWorkgroupFromAllArtifacts (cltn, WorkgroupId (workgroupId)))

  def artifactsWithWorkgroup (user: User, cltn: CodexCollection, uniqueKey: String, id: WorkgroupId): Observable[Json] = {
    import com.alvator.codex.CodexFilter.And

    val filter = DatasetAccessFilter.getCodexAccessFilter (user)
    val all = And (filter, exists (uniqueKey), withWorkgroup (id))

    // Sorting uses the same key the filter requires, so documents without it never appear.
    cltn.findO (all, sort (uniqueKey))
      .map (bsonToJson)
  }

  def artifactCountWithWorkgroup (user: User, cltn: CodexCollection, uniqueKey: String, id: WorkgroupId): Task[Int] = {
    import com.alvator.codex.CodexFilter.And

    for {
      // Task.now builds the filter when the method is called, not when the task runs.
      filter <- Task.now (DatasetAccessFilter.getCodexAccessFilter (user))
      count  <- cltn.countDocumentsT (And (filter, exists (uniqueKey), withWorkgroup (id)))
                  .map (_.toInt)
    } yield count
  }
}
