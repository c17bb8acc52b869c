/*
 * Makes the ad hoc reports of an AdHocReportManagementModule available to the workgroups API as an
 * artifact supplier. The instance registers itself when built, then lists, counts, uploads and
 * unlinks reports in the ad hoc reports collection. Listing and counting use the same filter, so a
 * count matches the length of the list.
 */
package ambience
package adhocreport

import api.WorkgroupsAPI.{ArtifactSupplier, addArtifactSupplier, bsonToJson}
import framework.URFilter2
import framework.Workgroups.{WorkgroupId, exists, removeWorkgroupFromAllArtifacts, sort, withWorkgroup}
import module.UserDB.User
import UploadHandler.handleUpload

import com.alvator.arch.LogMessage
import com.alvator.codex.{CodexCollection, CodexFilter}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

/** Lists, uploads and unlinks the ad hoc reports of a workgroup. */
class WorkgroupSupport(module: AdHocReportManagementModule) extends ArtifactSupplier {

  // Runs at construction, so building the instance is enough for it to be registered.
  addArtifactSupplier(this)

  lazy val cltnT: Task[CodexCollection] = Collections.adhocReportsT

  def uniqueKey: String = module.adhocReportManager.uniqueKey

  def id: String = module.id
  def label: String = "Ad Hoc Reports"
  def fileExtension: String = module.adhocReportManager.extension

  /**
   * A report is listed only if the user may access it, it has the unique key field, and it is in
   * the workgroup; results are sorted by that key.
   */
  def artifactsWithWorkgroup(user: User, workgroup: String): Observable[Json] =
    Observable.fromTask(cltnT).flatMap { cltn =>
      val all = CodexFilter.And(URFilter2.codexAccessFilter(user), exists(uniqueKey), withWorkgroup(WorkgroupId(workgroup)))
      cltn.findO(all, sort(uniqueKey)).map(bsonToJson)
    }

  def artifactCountWithWorkgroup(user: User, workgroup: String): Task[Int] =
    cltnT.flatMap { cltn =>
      cltn.countDocumentsT(CodexFilter.And(URFilter2.codexAccessFilter(user), exists(uniqueKey), withWorkgroup(WorkgroupId(workgroup))))
        .map(_.toInt)
    }

  /**
   * No extra argument is passed to the upload handler; only its log message is returned.
   */
  def upload(user: User, json: Json, overwrite: Boolean): Task[LogMessage] =
    handleUpload(user, json, None, overwrite).map(_.msg)

  def remove(workgroupId: String): Task[Unit] =
    cltnT.flatMap(cltn => removeWorkgroupFromAllArtifacts(cltn, WorkgroupId(workgroupId)))
}
