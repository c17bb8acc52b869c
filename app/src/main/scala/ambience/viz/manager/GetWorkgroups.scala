/*
 * Looks up one visualisation report by id, filtered by accessFilter for the user and required to
 * have a name, and fetches only its workgroups field. The result is None when no such report
 * matches. Otherwise it is Workgroups holding the report's workgroup strings, which is empty when
 * that field is missing.
 */
package ambience
package viz.manager

import scala.language.postfixOps
import codex.URFilter._

import com.alvator.bson._
import com.alvator.codex._

import module.UserDB._

import monix.eval._

import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

object GetWorkgroups {

  final case class Workgroups (values : Set[String])

  def apply (user : User, reId : String) = {
    val withUser    = accessFilter (user)
    val withId      = CodexFilter.Eq     ("_id",  BsonString (reId))
    val nameExists  = CodexFilter.Exists ("name")

    val filter = CodexFilter.And (withUser, withId, nameExists)

    val options = CodexFindOptions projections CodexFindOptions.Retain ("workgroups")

    for {
      cltn   <- Collections.vizReportT
      optDoc <- (cltn findO (filter, options) firstOptionL)
      optwgs <- buildWorkgroupsSet (optDoc)
    } yield optwgs
  }

  def buildWorkgroupsSet (optDoc : Option[Document]) =
    Task (
      optDoc map { doc =>
        BsonETL.getStringList (doc, "workgroups") match {
          // Duplicate workgroup strings collapse into a single entry.
          case Some (ss)  => Workgroups (ss map (_ getValue) toSet)
          case  _         => Workgroups (Set.empty)
        }
      }
    )
}
