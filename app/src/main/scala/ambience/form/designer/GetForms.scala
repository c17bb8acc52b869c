/*
 * Lists the id and name of forms the user may see, filtered by the workgroups found for a given
 * form. buildFilter combines the access, name-present and enabled conditions. buildFormInfo turns
 * each projected document into a FormInfo and drops documents that lack either string field.
 */
package ambience.form.designer

import ambience.form.Collections

import ambience.module.UserDB.User
import ambience.codex.URFilter
import org.mongodb.scala.bson.BsonString
import com.alvator.codex.CodexFilter
import org.mongodb.scala.bson.BsonBoolean
import com.alvator.codex.CodexFindOptions
import com.alvator.codex.CodexFindOptions.Retain
import org.mongodb.scala.bson.collection.immutable.Document
import monix.eval.Task
import ambience.framework.GetWorkgroups

object GetForms {
  final case class FormInfo(id: String, name: String)

  def apply(user: User, formId: String): Task[List[FormInfo]] = {
    // Only _id and name are fetched, the two fields buildFormInfo reads.
    val options = CodexFindOptions.projections(Retain("_id", "name"))
    for {
      cltn    <- Collections.formsT
      optwgs  <- GetWorkgroups(user, Collections.formsT, BsonString(formId))
      optfilter <- Task.now(buildFilter(user, optwgs))
      wfs <- optfilter match {
        case Some(filter) => cltn.findO(filter, options).toListL.map(_.flatMap(buildFormInfo(_)))
        // When the workgroups are unresolved, no query runs and the list is empty.
        case None => Task.now(Nil)
      }
    } yield wfs
  }
  
  def buildFilter(user: User, optwg: Option[GetWorkgroups.Workgroups]): Option[CodexFilter] = {
    val userFilter = URFilter.accessFilter(user)
    val nameExists = CodexFilter.Exists("name")
    val enabled = CodexFilter.Eq("enabled", BsonBoolean(true))
    
    optwg.map {wg =>
      // An empty workgroup list adds no workgroup condition, so every enabled, named form the user
      // can access matches.
      if (wg.values.isEmpty) CodexFilter.And(userFilter, nameExists, enabled) 
      else {
        val wgs = CodexFilter.In("workgroups", wg.values.map(BsonString(_)))
        CodexFilter.And(userFilter, nameExists, enabled, wgs)
      }
    }
  }
  
  def buildFormInfo(doc: Document): Option[FormInfo] = {
    for {
      fid   <- doc.get[BsonString]("_id").map(_.getValue)
      fname <- doc.get[BsonString]("name").map(_.getValue)
    } yield FormInfo(fid, fname)
  }
}
