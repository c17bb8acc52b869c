/*
 * Writes the rewritten import structure. The group is inserted directly into its collection with
 * owner and lastModified set, then the templates and pages are added through their managers, each
 * keyed by its uniqueKey field. The adds are chained in that order, and a Left stops the rest,
 * though documents already written stay.
 */
package ambience
package cms
package management

import `import`.ImportStructure
import module.UserDB.User
import com.alvator.arch.{ Clock, Elixir }
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{ BsonDateTime, BsonString }
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Adds the updated group, its templates and its pages, owned by the importing user; the first
 * failure stops the rest.
 */
trait StructureSaver { this: CMSManagementModule =>

  def saveStructure(user: User, structure: ImportStructure): Task[Either[String, Unit]] = {
    val group = Document(structure.group.noSpaces)
      .updated("owner" -> BsonString(user.id), "lastModified" -> BsonDateTime(Elixir.get[Clock].now))
    // These Tasks are only built here; none of them runs until the fold below chains them.
    val adds: List[Task[Either[String, Unit]]] =
      groupsManager.cltn.insertOneT(group).map(_ => Right(())).onErrorHandle(ex => Left(ex.getMessage)) ::
        structure.templates.toList.map(t => add(templatesManager.addWithUUID(user, _, _), t)) ++
        structure.pages.toList.map(p => add(pagesManager.addWithUUID(user, _, _), p))
    adds.foldLeft(Task.now[Either[String, Unit]](Right(()))) { (acc, t) =>
      acc.flatMap {
        case Right(_) => t
        case left     => Task.now(left)
      }
    }
  }

  private def add(fn: (BsonString, Document) => Task[Either[com.alvator.arch.LogMessage, Document]], json: Json): Task[Either[String, Unit]] = {
    // updateStructure gave every page and template a fresh uniqueKey, and a document missing one
    // is added with an empty key.
    val key = BsonString(json.hcursor.get[String]("uniqueKey").getOrElse(""))
    fn(key, Document(json.noSpaces)).map(_.left.map(_.msg).map(_ => ()))
  }
}
