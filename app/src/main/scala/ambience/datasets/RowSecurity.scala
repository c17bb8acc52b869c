package ambience.datasets

import ambience.module.UserDB._
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson._

/**
 * "Row Security" controls which rows user can access in the output of a dataset.  It is implemented with a leading
 * $match on the pipeline executed by the dataset.
 */
object RowSecurity extends LoggingHelper2 {
  def apply(user: User, dataset: Dataset): List[BsonDocument] =
    // A blank or whitespace-only rowSecurity field disables filtering, so no stage is added.
    if (dataset.rowSecurity.trim.isEmpty)
      Nil
    else {
      // users can access rows where the rowSecurity field is their username or "*"
      // or where rowSecurity is any of the enabled roles that the user is in
      val credentials: List[String] =
        (user.roles.filter(_.enabled).map(_.name) + user.name + "*").toList.sorted
      val array: BsonArray = BsonArray.fromIterable(for (i <- credentials) yield BsonString(i))
      // With user "ann" in enabled role "ops", this gives {field: {$in: ["*", "ann", "ops"]}}. The
      // set removes duplicates, and sorting keeps the order stable.
      List(BsonDocument("$match" -> BsonDocument(dataset.rowSecurity.trim -> BsonDocument("$in" -> array))))
    }
}
