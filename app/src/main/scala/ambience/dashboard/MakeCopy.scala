/*
 * Copies a stored dashboard document under a new random UUID, with the requesting user as owner,
 * an empty roles list and a name that no other document in the collection uses. apply loads the
 * source by _id, then fixDoc overwrites four fields, taking the name from getNewName. The copy is
 * inserted and the client is redirected to the copy's index page. Any failure is logged and
 * returned as a plain text response, not as a failed task.
 */
package ambience.dashboard

import java.util.UUID

import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.mongodb.FindOptions._
import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Projections._

object MakeCopy extends LoggingHelper2 {
  def apply(module: DashboardModule, user: User, id: String): Task[GravityResponse] = {
    val dashCltn = module.dashCltn

    val response = for {
      uuid <- Task(UUID.randomUUID().toString)
      _    <- Task(log.info(s"MakeCopy(${user.name},$id) with new id $uuid"))
      // A missing source document raises an error, so nothing is inserted and the error handler
      // below produces the text reply.
      doc  <- dashCltn.findOneO(Filters.eq("_id", id)).firstOptionL flatMap {
        case Some(doc) => Task.now(doc)
        case None => Task.raiseError(new RuntimeException(s"Dashboard id $id not found"))
      }

      fixedDoc <- fixDoc(dashCltn, user, doc, uuid)
      _ <- dashCltn.insertOneT(fixedDoc)
    } yield TempRedirectResponse(uuid + "/index.html")

    response.onErrorHandle { ex =>
      log.error(s"MakeCopy(${user.name},$id) failed: " + ex, ex)
      GravityResponse.text("MakeCopy failed due to internal error - see server log for details")
    }
  }

  def fixDoc(dashCltn: RichMongoCollection, user: User, doc: Document, uuid: String): Task[Document] = {
    val oldName = doc.get[BsonString]("name").map(_.getValue) getOrElse "Dashboard"
    getNewName(dashCltn, user, oldName) map { newName =>
      val access = BsonDocument(
        "roles" -> BsonArray.fromIterable(Nil))

      val changes = Document(
        "_id" ->  BsonString(uuid),
        "owner" -> BsonString(user.id),
        "name" -> BsonString(newName),
        "access" -> access
      )
      // On ++ the right-hand keys win, so _id, owner, name and access are replaced while every
      // other field of the source is kept.
      doc ++ changes
    }
  }

  def getNewName(dashCltn: RichMongoCollection, user: User, oldName: String): Task[String] = {
    val observable = dashCltn.findO(projections(include("name")))
    for {
      allNames <- observable.flatMap(doc => Observable.fromIterable(doc.get[BsonString]("name").map(_.getValue))).toListL
    } yield {
      // For user Ann copying "Sales", "Sales (Ann)" is chosen unless it is taken, then "Sales (Ann
      // 1)", then "Sales (Ann 2)", and so on.
      newNameStream(user, oldName, 0) find {name =>
        ! allNames.contains(name)
      } getOrElse {
        throw new RuntimeException("No getNewName possible")
      }
    }
  }

  // Endless candidates: "str (user)", "str (user 1)", "str (user 2)", ...
  def newNameStream(user: User, str: String, value: Int): LazyList[String] = {
    if (value == 0)
      LazyList.cons(s"""$str (${user.name})""", newNameStream(user, str, value + 1))
    else
      LazyList.cons(s"""$str (${user.name} $value)""", newNameStream(user, str, value + 1))
  }
}
