/*
 * Lists the id and name of each enabled, named workflow the user may access, narrowed to the
 * workgroups found for the given form. apply loads the workflows collection and the form's
 * workgroups, builds a filter with buildFilter, runs a find that keeps only _id and name, and maps
 * each document through buildWorkflowInfo. If no workgroups result comes back, the query is
 * skipped and an empty list is returned.
 */
package ambience
package form
package designer

import ambience.codex.URFilter
import ambience.framework.GetWorkgroups
import com.alvator.codex.CodexFilter.In
import com.alvator.codex.CodexFindOptions.Retain
import com.alvator.codex._
import ambience.module.UserDB.User
import cats.implicits._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import Collections._

object GetWorkflows {
  def apply(user: User, formId: String): Task[List[WorkflowInfo]] = {
    val options = CodexFindOptions.projections(Retain("_id", "name"))
    for {
      cltn ← workflowsT
      optwgs ← GetWorkgroups(user, formsT, BsonString(formId))
      optfilter ← Task.now(buildFilter(user, optwgs))
      wfs ← optfilter match {
        case Some(filter) ⇒ cltn.findO(filter, options).toListL.map(wfs => wfs.flatMap(buildWorkflowInfo))
        case None ⇒ Task.now[List[WorkflowInfo]](Nil)
      }
    } yield wfs
  }

  /**
   * A None input gives None, which makes apply return Nil without querying; an empty workgroup
   * list drops the workgroup condition rather than matching nothing.
   */
  def buildFilter(user: User, optwg: Option[GetWorkgroups.Workgroups]): Option[CodexFilter] = {
    val userFilter = URFilter.accessFilter(user)
    val nameExists = CodexFilter.Exists("name")
    val enabled = CodexFilter.Eq("enabled", BsonBoolean(true))
    optwg map { wg ⇒
      if (wg.values.isEmpty)
        CodexFilter.And(userFilter, nameExists, enabled)
      else {
        val wgs = In("workgroups", wg.values.map(c ⇒ BsonString(c): BsonValue))
        CodexFilter.And(userFilter, nameExists, enabled, wgs)
      }
    }
  }

  /**
   * A document without a string _id or name yields None and is silently left out of the list.
   */
  def buildWorkflowInfo(doc: Document): Option[WorkflowInfo] =
    for {
      wid ← doc.get[BsonString]("_id").map(_.getValue)
      wname ← doc.get[BsonString]("name").map(_.getValue)
    } yield WorkflowInfo(wid, wname)
}
