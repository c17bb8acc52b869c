/*
 * Looks up one ad hoc report by id, limited to reports the user may access and that have a name,
 * and reads only its workgroups field into a set of strings. The apply chain gets the collection,
 * takes the first match, then builds the set. No matching report yields None, and a report without
 * a workgroups list yields an empty set.
 */
package ambience.adhocreport

import ambience.codex.URFilter
import ambience.module.UserDB.User
import com.alvator.bson.BsonETL.getStringList
import com.alvator.codex.CodexFilter.{And, Eq, Exists}
import com.alvator.codex.CodexFindOptions.{Retain, projections}
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object GetWorkgroups {

  def apply(user: User, reId: String): Task[Option[Workgroups]] = {

    val filter  =
      And(
        URFilter.accessFilter(user),
        Eq("_id", org.mongodb.scala.bson.BsonString(reId)),
        Exists("name")
      )

    val options = projections(Retain("workgroups"))

    for {
      cltn   <- Collections.adhocReportsT
      optDoc <- cltn.findO(filter, options).firstOptionL
      set    <- buildWorkgroupsSet(optDoc)
    } yield set
  }

  def buildWorkgroupsSet(optDoc: Option[Document]): Task[Option[Workgroups]] =
    Task(optDoc map { doc =>
      getStringList(doc, "workgroups") match {
        // Each element's string value is kept, and repeated workgroup names collapse to one entry
        // in the set.
        case Some(ss) => Workgroups(ss.map(_.getValue).toSet)
        case None     => Workgroups(Set.empty)
      }
    })

  final case class Workgroups(values: Set[String])
}
