/*
 * Accepts a proposed dataset name only if it is not blank and no dataset document has exactly that
 * name; blank names yield false without a query.
 */
package ambience
package dataset

import ambience.datasets.Collections.datasetsT
import com.alvator.codex.CodexFilter.Eq
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object CheckIsValidNewName {

  def apply(newName: String): Task[Boolean] =
    if (newName.trim.isEmpty)
      Task.now (false)
    else {
      val filter = Eq("name", BsonString(newName))
      for {
        cltn <- datasetsT
        ok <- cltn.findOneO(filter).firstOptionL.map(_.isEmpty)
      } yield ok
    }
}
