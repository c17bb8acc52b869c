/*
 * Creates container records in a MongoDB collection and reads them back, restricting each lookup
 * by `_id` to what the user's access filter allows. `addContainer` can copy the access roles of an
 * existing container, then inserts a new document keyed by a random UUID. The read paths combine
 * the access filter with an `_id` match and return the result as an Option, an Observable, an
 * Either or an HTTP handler response. Counter bumping is passed on to the other ContainerManager
 * object.
 */
package ambience.task.manager

import ambience.arch.TELM
import ambience.codex.URFilter
import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import ambience.task.Collections
import ambience.task.Collections.containerCltnT
import cats.data.EitherT
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter
import com.alvator.codex.CodexFilter.{And, Eq}
import com.alvator.gravity.Gravity.{Handler, NotFoundResponse}
import com.alvator.gravity.GravityResponse
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonString}

import java.util.UUID

object ContainerManager extends LoggingHelper2 {

  final case class AddInfo(name: String, description: String, copyRoles: Option[String])

  /**
   * Used when no source container is given, or when the source container is hidden from the user
   * or has no access field.
   */
  val EmptyRoles: Document = Document("roles" -> BsonArray.fromIterable(Nil))

  def addContainer(user: User, addInfo: AddInfo): TELM[String] =
    getAccess(user, addInfo.copyRoles) flatMap { access =>
      val uuid = UUID.randomUUID().toString
      val doc = newContainer(user, uuid, addInfo.name, addInfo.description, access)
      // The insert's own result is dropped, and the generated uuid is returned as Right.
      containerCltnT.flatMap { _ insertOneT doc }.as(Right(uuid))
    }

  def newContainer(user: User, uuid: String, name: String, description: String, access: Document): Document =
    Document(
      "_id"          -> uuid,
      "description"  -> description,
      "access"       -> access,
      "lastModified" -> BsonDateTime(System.currentTimeMillis),
      "owner"        -> user.id,
      "name"         -> name
    )

  def getAccess(user: User, copyRoles: Option[String]): Task[Document] = {
    copyRoles match {
      // A source container that the user cannot see, or one without an "access" subdocument, falls
      // back to EmptyRoles rather than failing.
      case Some(cId) => getExistingAccess(user, cId).map(_ getOrElse EmptyRoles)
      case None      => Task.now(EmptyRoles)
    }
  }

  def getExistingAccess(user: User, containerId: String): Task[Option[Document]] = {
    getContainerDoc(user, containerId).map { optDoc =>
      for {
        doc    <- optDoc
        access <- doc.get[BsonDocument]("access")
      } yield Document(access)
    }
  }

  /**
   * A missing container and one the user may not see both give NotFoundResponse.
   */
  def getContainer(user: User): Handler = GravityHelper seg1 { id => _ =>
    getContainer(user, id.value).map {
      case Some(json) => GravityResponse.json(json)
      case None       => NotFoundResponse
    }
  }

  /**
   * Reads every container with no access filter. Documents without a string `_id` or name are
   * dropped, and if an id repeats, the later pair wins in toMap.
   */
  def getContainerMap(): Task[Map[String, String]] =
    Collections.containerCltnT
      .flatMap(_.findO().toListL)
      .map(_.flatMap(buildPair).toMap)

  def getContainerDoc(user: User, uuid: String): Task[Option[Document]] =
    URFilter.getAccessFilter(user) flatMap { filter =>
      containerCltnT flatMap { cnrCltn =>
        cnrCltn.findO(And(filter, Eq("_id", BsonString(uuid)))).firstOptionL
      }
    }

  def getContainer(user: User, uuid: String): Task[Option[Json]] =
    getContainerDoc(user, uuid).map { optDoc =>
      // A document whose JSON fails to parse becomes None, which looks the same as not found.
      optDoc.flatMap { doc => parse(doc.toJson()).toOption }
    }

  def getContainerO(user: User, uuid: String): Observable[Json] =
    for {
      cnrCltn  <- Observable fromTask containerCltnT
      filter   <- Observable fromTask URFilter.getAccessFilter(user)
      content  <- cnrCltn.findO(And(filter, Eq("_id", BsonString(uuid))))
      // Parse failures are skipped silently, so each matching document emits zero or one Json.
      json     <- Observable.fromIterable(parse(content.toJson()).toOption)
    } yield json

  def getContainerT(user: User, uuid: String): Task[Either[LogMessage, Json]] = {
    val ret = for {
      // The filter is lifted into Right so it fits the EitherT chain. A not-found result or a
      // parse error then stops the chain as Left(Error).
      f       <- EitherT(URFilter.getAccessFilter(user).map(f => Right(f): Either[LogMessage, CodexFilter]))
      content <- EitherT(loadContainer(f, uuid))
      json    <- EitherT(Task(parse(content.toJson())
        .left.map(err => Error(err.getMessage))))
    } yield json

    ret.value
  }

  def loadContainer(filter: CodexFilter, uuid: String): Task[Either[LogMessage, Document]] =
    Collections.containerCltnT
      .flatMap(_.findO(And(filter, Eq("_id", BsonString(uuid)))).firstOptionL)
      .map(_.toRight(Error(s"Container $uuid not found")))

  def bumpContainerCounter(uuid: String): Task[Option[Int]] =
    ambience.task.container.ContainerManager.bumpContainerCounter(uuid)

  /**
   * For example, {_id:"a1", name:"Box"} gives Some(("a1","Box")), while a missing or non-string
   * name gives None.
   */
  def buildPair(doc: Document): Option[(String, String)] =
    for {
      id   <- doc.get[BsonString]("_id").map(_.getValue)
      name <- doc.get[BsonString]("name").map(_.getValue)
    } yield (id, name)

}
