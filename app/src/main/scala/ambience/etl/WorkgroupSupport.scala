/*
 * Exposes chainsets to the workgroup API as an artifact supplier, registering itself when
 * constructed. Listing, counting and workgroup removal each fetch the chainset collection from the
 * module's manager and hand it to the shared Workgroups helpers, with the manager's unique key for
 * listing and counting. Uploads go through UploadLogic instead.
 */
package ambience.etl

import ambience.api.WorkgroupsAPI.ArtifactSupplier
import ambience.api.WorkgroupsAPI
import ambience.framework.Workgroups
import ambience.framework.Workgroups.WorkgroupId
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

class WorkgroupSupport(module: ETLManagementModule) extends ArtifactSupplier {

  // Registration runs in the constructor, so each new instance is added as a supplier.
  WorkgroupsAPI.addArtifactSupplier(this)

  /**
   * Lazy, so the module's chainset manager is not read until first use.
   */
  lazy val manager: ChainSetManager = module.chainsetManager

  def id: String = module.id

  def label: String = "ChainSets"

  def fileExtension: String = ".chainset.json"

  def artifactsWithWorkgroup(user: User, workgroup: String): Observable[Json] =
    Observable.fromTask(manager.cltnT)
      .flatMap { cltn =>
        Workgroups.artifactsWithWorkgroup(user, cltn, manager.uniqueKey, WorkgroupId(workgroup))
      }

  def artifactCountWithWorkgroup(user: User, workgroup: String): Task[Int] =
    manager.cltnT
      .flatMap { cltn =>
        Workgroups.artifactCountWithWorkgroup(user, cltn, manager.uniqueKey, WorkgroupId(workgroup))
      }

  def upload(user: User, json: Json, overwrite: Boolean): Task[LogMessage] =
    // A missing or non-string "name" field ends in an error message and no upload.
    json.hcursor.downField("name").as[String] match {
      case Right(name) =>
        UploadLogic.handleUpload(user, json, Some(name), overwrite)
          .map(_.msg)
      case Left(_)  =>
        Task.now(LogMessage.Error("Can't read chainset name"))
    }

  def remove(workgroupId: String): Task[Unit] =
    manager.cltnT
      .flatMap { cltn =>
        Workgroups.removeWorkgroupFromAllArtifacts(cltn, WorkgroupId(workgroupId))
      }
}
