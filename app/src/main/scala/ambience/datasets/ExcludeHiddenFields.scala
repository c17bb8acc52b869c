/*
 * Picks the schema fields marked hidden, leaving out _id, and returns them either as a $project
 * exclusion stage or as a set of names.
 */
package ambience.datasets

import com.alvator.mongodb.BsonUtils._
import org.bson.BsonDocument
import org.mongodb.scala.model.{Aggregates, Projections}

object ExcludeHiddenFields {
  def from(ds: Dataset): Option[BsonDocument] = {
    val hiddenFields = ds.schema.fields.filter(_.properties.hidden.contains(true)).filterNot(_.name == "_id")
    // No stage is built when nothing is hidden.
    if (hiddenFields.nonEmpty) {
      Some(toDocument(Aggregates.project(Projections.exclude(hiddenFields.map(_.name) : _*))))
    } else {
      None
    }
  }
  def names(ds: Dataset): Set[String] =
    ds.schema.fields.filter(_.properties.hidden.contains(true)).filterNot(_.name == "_id").map(_.name).toSet
}
