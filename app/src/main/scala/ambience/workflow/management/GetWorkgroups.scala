/*
 * Looks up one workflow document by id that the user may access and that has a name, reads only
 * its workgroups field, and turns that string list into a set. The filtered query runs first; its
 * optional result then goes to buildWorkgroupsSet.
 */
package ambience.workflow.management

import ambience.codex.URFilter
import ambience.module.UserDB.User
import ambience.workflow.management.Collections.workflowT
import com.alvator.bson.BsonETL.getStringList
import com.alvator.codex.CodexFilter._
import com.alvator.codex.CodexFindOptions._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonString

object GetWorkgroups {
  final case class Workgroups(values: Set[String])

  def apply(user: User, brId: String): Task[Option[Workgroups]] = {
    val withUser = URFilter.accessFilter(user)
    val withId = Eq("_id", BsonString(brId))
    val nameExists = Exists("name")
    // A document with the matching id but no "name" field gives None.
    val filter = And(withUser, withId, nameExists)
    val options = projections(Retain("workgroups"))

    for {
      cltn <- workflowT
      optDoc <- cltn.findO(filter, options).firstOptionL
      set <- buildWorkgroupsSet(optDoc)
    } yield set
  }

  /**
   * None means no document matched; a match without a workgroups list gives an empty set instead.
   * Duplicate entries collapse through toSet.
   */
  def buildWorkgroupsSet(optDoc: Option[Document]): Task[Option[Workgroups]] =
    Task(optDoc.map { doc =>
      getStringList(doc, "workgroups") match {
        case Some(ss) => Workgroups(ss.map(_.getValue).toSet)
        case None => Workgroups(Set())
      }
    })
}
