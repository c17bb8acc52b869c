/*
 * Reads the workgroups of one dataset the user may access. apply combines the user's access
 * filter, the id and a required name field into one query. It projects only the workgroups field
 * and passes the first match to buildWorkgroupsSet, which turns the stored string list into a set.
 */
package ambience
package dataset

import ambience.datasets.Collections.datasetsT
import ambience.datasets.DatasetAccessFilter
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.bson.BsonETL._
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.CodexFilter.Exists
import com.alvator.codex.CodexFilter.And
import com.alvator.codex.CodexFindOptions.projections
import com.alvator.codex.CodexFindOptions.Retain
import monix.eval.Task
import org.mongodb.scala.bson.BsonObjectId
import org.mongodb.scala.bson.collection.immutable.Document

object GetWorkgroups extends LoggingHelper2 {

  final case class Workgroups (values: Set[String])

  def apply(user: User, dsId: BsonObjectId): Task[Option[Workgroups]] = {
    val withUser   = DatasetAccessFilter.getCodexAccessFilter(user)
    val withId     = Eq("_id", dsId)
    val nameExists = Exists("name")
    val filter     = And(withUser, withId, nameExists)
    val options    = projections(Retain("workgroups"))

    for {
      cltn      <- datasetsT
      optDoc    <- cltn.findO(filter, options).firstOptionL
      optResult <- buildWorkgroupsSet(optDoc)
    } yield optResult
  }

  /**
   * Returns None only when no document matched. A matched document without a workgroups string
   * list gives an empty set, so callers can tell an unreachable dataset from one with no
   * workgroups.
   */
  def buildWorkgroupsSet(optDoc: Option[Document]): Task[Option[Workgroups]] =
    Task {
      optDoc map { doc =>
        getStringList (doc, "workgroups") match {
          case Some (ss) => Workgroups (ss.map (_.getValue).toSet)
          case _         => Workgroups (Set.empty)
        }
      }
    }
}
