/*
 * Exposes stored workflows to the workgroup framework as an artifact supplier, registering itself
 * as soon as it is constructed. Listing, counting and workgroup removal each resolve the
 * "Workflows" collection through cltnT and then hand it to the matching Workgroups function, keyed
 * by the manager's uniqueKey. Uploads go to UploadHandler instead.
 */
package ambience
package workflow
package management

import api.WorkgroupsAPI.ArtifactSupplier

import framework.Workgroups

import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.codex.CodexDB
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

class WorkgroupSupport(module: WorkflowModule) extends ArtifactSupplier {
  import Workgroups._
  import api.WorkgroupsAPI._

  // Runs in the constructor, so a supplier is registered every time an instance is created.
  addArtifactSupplier(this)

  /**
   * Lazy, so module.workflowManager is read on first use rather than during construction.
   */
  lazy val manager: WorkflowManager = module.workflowManager

  /**
   * Holds a Task, not a collection, so each method below sequences the lookup with flatMap before
   * using the collection.
   */
  lazy val cltnT = Elixir.get[CodexDB].getCodexCollection("Workflows")
  
  /** Identity Support **/

  def id: String = module.id
  def label: String = "Workflows"

  def fileExtension: String = ".workflow.json"

  def artifactsWithWorkgroup(user: User, workgroup: String): Observable[Json] =
    Observable.fromTask(cltnT).flatMap(Workgroups.artifactsWithWorkgroup(user, _, manager.uniqueKey, WorkgroupId(workgroup)))

  def artifactCountWithWorkgroup(user: User, workgroup: String): Task[Int] =
    cltnT.flatMap(Workgroups.artifactCountWithWorkgroup(user, _, manager.uniqueKey, WorkgroupId(workgroup)))

  def upload(user: User, json: Json, overwrite: Boolean): Task[LogMessage] =
    // Only the result's msg is returned to the framework, and None is passed as the third
    // argument.
    UploadHandler.handleUpload(user, json, None, overwrite).map(_.msg)

  def remove(workgroupId: String): Task[Unit] =
    cltnT.flatMap(removeWorkgroupFromAllArtifacts(_, WorkgroupId(workgroupId)))

}
