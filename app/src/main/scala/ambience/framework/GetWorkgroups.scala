package ambience.framework

import ambience.module.UserDB.User
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.codex.CodexFindOptions.{projections, Retain}
import monix.eval.Task
import org.bson.BsonValue

/**
 * The workgroups of one document the user may see, e.g. to offer only the datasets and chainsets
 * of the same workgroups. None when the document is missing, deleted or not accessible.
 */
object GetWorkgroups {
  final case class Workgroups(values: Set[String])

  def apply(user: User, cltnT: Task[CodexCollection], id: BsonValue): Task[Option[Workgroups]] = {
    val filter = CodexFilter.And(URFilter2.codexAccessFilter(user), CodexFilter.Eq("_id", id), CodexFilter.Exists("name"))
    for {
      cltn   <- cltnT
      optDoc <- cltn.findO(filter, projections(Retain("workgroups"))).firstOptionL
    } yield optDoc.map(doc => Workgroups(doc.get("workgroups").map(URAugment2.strings).getOrElse(Nil).toSet))
  }
}
