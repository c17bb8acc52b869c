/*
 * Lists the id and name of enabled, named documents the user may access in a collection each
 * subclass supplies, scoped by a dashboard's workgroups. apply fetches the dashboard's workgroups
 * and picks a query: none found yields an empty list, an empty set runs the unrestricted query,
 * and otherwise results must share a workgroup. toViewInfo drops documents lacking an _id or a
 * name.
 */
package ambience.dashboard

import ambience.codex.URFilter
import ambience.dashboard.Collections.dashboardsT
import ambience.framework.GetWorkgroups
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexCollection, CodexFilter, CodexFindOptions}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

abstract class GetForDashboardId extends LoggingHelper2 {

  def colT: Task[CodexCollection]

  def apply(user: User, dashId: String): Task[List[ViewInfo]] =
    GetWorkgroups(user, dashboardsT, BsonString(dashId)) flatMap {
      case Some(workgroups) =>
        // An empty workgroup set means no restriction, not a match on nothing.
        if (workgroups.values.isEmpty) getAll(user) else getWithWorkgroups(user, workgroups.values)
      case None => Task.now(Nil)
    }

  def getAll(user: User): Task[List[ViewInfo]] = {
    val filter = CodexFilter.And(
      URFilter.accessFilter(user),
      CodexFilter.Exists("name"),
      CodexFilter.Eq("enabled", BsonBoolean(true))
    )
    val options = CodexFindOptions.projections(CodexFindOptions.Retain("_id", "name"))
    colT flatMap (_.findO(filter, options).flatMap(toViewInfo).toListL)
  }

  def getWithWorkgroups(user: User, set: Set[String]): Task[List[ViewInfo]] = {
    // Each workgroup name becomes a BSON string, and a document matches if its workgroups field
    // holds any of them.
    val withWorkgroups = CodexFilter.In("workgroups", set map (value => BsonString(value)))
    val filter = CodexFilter.And(
      URFilter.accessFilter(user),
      CodexFilter.Exists("name"),
      CodexFilter.Eq("enabled", BsonBoolean(true)),
      withWorkgroups
    )
    val options = CodexFindOptions.projections(CodexFindOptions.Retain("_id", "name"))
    colT flatMap (_.findO(filter, options).flatMap(toViewInfo).toListL)
  }

  def toViewInfo(doc: Document): Observable[ViewInfo] = {
    val opt = for {
      id   <- doc.get[BsonString]("_id").map(_.getValue)
      name <- doc.get[BsonString]("name").map(_.getValue)
    } yield ViewInfo(id, name)
    // Emits zero or one element, so the flatMap in both queries silently skips incomplete
    // documents.
    Observable.fromIterable(opt)
  }

  final case class ViewInfo(_id: String, name: String)
}
