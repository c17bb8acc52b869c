package ambience.lookup

import ambience.gravity.GravityHelper.withJsonBody
import ambience.lookup.LookupModule.withModUser
import com.alvator.codex.CodexFilter.{And, Eq}
import com.alvator.gravity.Gravity.*
import com.alvator.gravity.{GravityResponse, GravitySystem}
import io.circe.{Json, parser}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * One lookup table kept in SystemSettings: the available documents of one category, each {_id, category, name, value}.
 * GET data lists them; POST add, update (the whole entry with its _id) and delete (an entry with its _id) change them.
 */
abstract class LookupTableRoute(category: String):
  val Category: Eq = Eq("category", BsonString(category))

  def entries: Observable[Document] = DBManager.load(Category)

  private def withEntry(fn: Document => Task[Unit]): Handler = withModUser { _ => withJsonBody { json => _ =>
    Task(Document(json.noSpaces) + ("category" -> category)).flatMap(fn).as(OkResponse)
  }}

  val route: Handler = GravitySystem.fromRoutes(List(
    GET  / "data"   --> withModUser { _ => _ =>
      entries.map(doc => parser.parse(doc.toJson()).getOrElse(Json.Null)).toListL.map(l => GravityResponse.json(Json.fromValues(l)))
    },
    POST / "add"    --> withEntry(DBManager.add),
    POST / "update" --> withEntry(DBManager.update),
    POST / "delete" --> withEntry(doc => DBManager.delete(And(Category, Eq("_id", doc("_id")))))
  ))
