package ambience.arch

import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.{and, eq => mEq}

/**
 * Resolves a link to a document, held as its id and name: the document with that id, else (when the
 * link has a name) the one with that name, so a link still finds a document stored again under a
 * new id. The optional filter (e.g. the user's access filter) applies to both lookups.
 */
object MongoDBLinkResolver {

  final case class LinkJson(id: String, name: String)

  def resolveLinkJson(cltn: RichMongoCollection, link: LinkJson, filter: Option[Bson]): Task[Option[Document]] = {
    def first(by: Bson): Task[Option[Document]] =
      cltn.findO(filter.fold(by)(f => and(f, by))).firstOptionL

    first(mEq("_id", BsonString(link.id))).flatMap {
      case None if link.name.nonEmpty => first(mEq("name", BsonString(link.name)))
      case found                      => Task.now(found)
    }
  }
}
