package ambience.framework

import ambience.module.UserDB.User
import ambience.api.WorkgroupsAPI
import com.alvator.codex.{CodexCollection, CodexFilter, CodexFindOptions, CodexUpdate}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

/**
 * The artifacts of one workgroup in a module's collection: documents the user may see, that are
 * not deleted (have the unique key) and whose `workgroups` array holds the workgroup's id.
 */
object Workgroups {
  final case class WorkgroupId(value: String)

  /** Documents in the workgroup. */
  def withWorkgroup(workgroupId: WorkgroupId): CodexFilter = CodexFilter.Eq("workgroups", BsonString(workgroupId.value))

  /** Documents that are not deleted. */
  def exists(uniqueKey: String): CodexFilter = CodexFilter.Exists(uniqueKey)

  def sort(uniqueKey: String): CodexFindOptions = CodexFindOptions.sorts(CodexFindOptions.Ascending(uniqueKey))

  def withWorkgroup(user: User, uniqueKey: String, workgroupId: WorkgroupId): CodexFilter =
    CodexFilter.And(URFilter2.codexAccessFilter(user), exists(uniqueKey), withWorkgroup(workgroupId))

  def artifactsWithWorkgroup(user: User, cltn: CodexCollection, uniqueKey: String, workgroupId: WorkgroupId): Observable[Json] =
    cltn.findO(withWorkgroup(user, uniqueKey, workgroupId), sort(uniqueKey)).map(WorkgroupsAPI.bsonToJson)

  def artifactsWithWorkgroup(user: User, cltn: CodexCollection, uniqueKey: String): WorkgroupId => Observable[Json] =
    workgroupId => artifactsWithWorkgroup(user, cltn, uniqueKey, workgroupId)

  def artifactCountWithWorkgroup(user: User, cltn: CodexCollection, uniqueKey: String, workgroupId: WorkgroupId): Task[Int] =
    cltn.countDocumentsT(withWorkgroup(user, uniqueKey, workgroupId)).map(_.toInt)

  def artifactCountWithWorkgroup(user: User, cltn: CodexCollection, uniqueKey: String): WorkgroupId => Task[Int] =
    workgroupId => artifactCountWithWorkgroup(user, cltn, uniqueKey, workgroupId)

  /** Takes the workgroup out of every document's `workgroups`; used when a workgroup is deleted. */
  def removeWorkgroupFromAllArtifacts(cltn: CodexCollection, workgroupId: WorkgroupId): Task[Unit] = {
    val id = BsonString(workgroupId.value)
    cltn.updateManyT(CodexFilter.Eq("workgroups", id), CodexUpdate.Pull("workgroups", id)).map(_ => ())
  }

  def removeWorkgroupFromAllArtifacts(cltn: CodexCollection): WorkgroupId => Task[Unit] =
    workgroupId => removeWorkgroupFromAllArtifacts(cltn, workgroupId)
}
