/*
 * Looks up the workgroups stored for a form and returns the dataset schemas the user can see,
 * narrowed to those workgroups when the list is non-empty.
 */
package ambience.form.designer

import ambience.form.Collections

import ambience.api.Datasets
import org.mongodb.scala.bson.BsonString
import com.alvator.coredata.Data
import monix.eval.Task
import ambience.framework.GetWorkgroups
import ambience.module.UserDB.User
import com.alvator.arch.Elixir

object GetDatasets {
  def apply(user: User, formId: String): Task[Map[Datasets.Name, Data.Schema]] =
    GetWorkgroups(user, Collections.formsT, BsonString(formId)).flatMap {
      case Some(wg) =>
        if (wg.values.isEmpty) api.getDatasetsWithSchema(user)
        else api.getDatasetsWithWorkgroupsAndSchemas(user, wg.values)
      // With no workgroup result, an empty map is returned instead of every dataset.
      case None => Task.now(Map.empty)
    }

  lazy val api = Elixir.get[Datasets]
}
