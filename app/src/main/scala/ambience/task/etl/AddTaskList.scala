/*
 * Adds an ETL step that turns each incoming record into a new task list document. buildPanel and
 * savePanel edit the step's settings, which are three record field names held as Info. build
 * decodes those settings and returns a flow that, for each record, reads name, owner and roles,
 * resolves owner and roles through the user database, inserts the document, and stores its
 * generated id in the record under "taskListId". A Left at any stage is handed, together with the
 * original record, to the context's record logger.
 */
package ambience.task.etl
import cats.implicits._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import java.util.UUID
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.arch.{Arch, EitherTELM, TELM}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.module.UserDB
import ambience.module.UserDB.{RoleIdName, UserIdName}
import ambience.panel.Panel
import ambience.task.Collections
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.LogMessage.Error
import com.alvator.mongodb.BsonETL

object AddTaskList extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("task.AddTaskList")

  lazy val userDB: UserDB = Elixir.get[UserDB]

  final case class Info(
      nameField: String = "",
      ownerField: String = "",
      rolesField: String = ""
  )
  /**
   * Defaults are merged beneath the stored JSON so that missing keys decode as empty strings; e.g.
   * {"nameField":"title"} decodes to Info("title","","").
   */
  val InfoJson: Json = Info().asJson

  final case class Request(
      name: String,
      owner: UserIdName,
      roles: List[RoleIdName]
  )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {

    val json = InfoJson.deepMerge(step.json)
    // If decoding fails, the panel falls back to all-empty defaults so that it still renders.
    val info = json.as[Info].toOption.getOrElse(Info())

    val nameField  = PanelItem.text("nameField", "Name Field", info.nameField)
    val ownerField = PanelItem.text("ownerField", "Owner Field", info.ownerField)
    val rolesField = PanelItem.text("rolesField", "Roles Field", info.rolesField)

    Task(Panel(List(nameField, ownerField, rolesField)))
  }

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      // A decode failure becomes its message in Left; on success the step's JSON is rewritten from
      // the decoded Info, including any defaulted keys.
      json.as[Info] bimap (_.message, info => step.copy(json = info.asJson))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // Partially applying run gives the Observable-to-Observable function that serves as the
    // BsonFlow.
    json.as[Info] bimap (err => error(step, err), info => run(cxt)(info) _)
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time and in order, so the inserts happen sequentially.
    from mapEval (doc => run(cxt, info)(doc))

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    import cxt._
    (for {
      // EitherTELM short-circuits, so no insert is attempted when the request cannot be built.
      request <- EitherTELM(buildRequest(user, info, doc))
      newId   <- EitherTELM(buildTaskList(user, request))
    } yield doc.updated("taskListId" -> newId)).value flatMap {
      case Right(doc2) => Task.now(doc2)
      // The untouched input record goes to the logger with the error, and the logger's Task result
      // takes its place in the stream.
      case Left(err)   => cxt.logRecord(doc, err)
    }
  }

  def buildTaskList(user: UserDB.User, request: Request): TELM[String] = {
    // The id is generated here so it can be returned without reading anything back from the
    // insert.
    val newId = UUID.randomUUID().toString()
    val roles = BsonArray.fromIterable(request.roles map (r => BsonString(r.id)))

    val doc = Document(
      "_id"            -> BsonString(newId),
      "name"           -> BsonString(request.name),
      "description"    -> BsonString(s"Added via ETL by ${user.name}"),
      "lastModified"   -> BsonDateTime(System.currentTimeMillis),
      "lastModifiedBy" -> BsonString(user.name),
      "owner"          -> BsonString(request.owner.id),
      "access"         -> Document("roles" -> roles)
    )
    // Any exception from fetching the collection or inserting is turned into a Left, so callers
    // get an error value instead of a failed Task.
    Collections.containerCltnT
      .flatMap(_.insertOneT(doc))
      .as(Right(newId))
      .onErrorRecover {
        case e => Left(Error(s"Error adding Task List: ${e.toString}"))
      }
  }

  def buildRequest(user: UserDB.User, info: Info, doc: ETLRecord): TELM[Request] =
    (for {
      name  <- EitherTELM(getName(info, doc))
      // The fields are resolved in this order, and the first Left skips the later lookups.
      owner <- EitherTELM(getOwner(user, info, doc))
      roles <- EitherTELM(getRoles(info, doc))
    } yield Request(name, owner, roles)).value

  def getName(info: Info, doc: ETLRecord): TELM[String] =
    // A missing field, or a value that Arch.opts maps to None, gives a Left naming the configured
    // field.
    Task(BsonETL.getString(doc, info.nameField).map(_.getValue) flatMap Arch.opts toRight Error(s"Name field ${info.nameField} not available"))

  def getOwner(user: UserDB.User, info: Info, doc: ETLRecord): TELM[UserIdName] =
    BsonETL.getString(doc, info.ownerField).map(_.getValue) match {
      case Some(s) => asUserIdName(s)
      // When the owner field is missing, the running user becomes the owner and is marked enabled.
      case None    => Task.now(Right(UserIdName(user.id, user.name, enabled = true)))
    }

  def getRoles(info: Info, doc: ETLRecord): TELM[List[RoleIdName]] =
    BsonETL.getStringList(doc, info.rolesField).map(_.map(_.getValue)) match {
      case Some(values) => asRoleIdName(values)
      // A missing roles field yields an empty role list, not an error.
      case None         => Task.now(Right(Nil))
    }

  def asUserIdName(s: String): TELM[UserIdName] = {
    // A value accepted by Arch.isUUID is looked up as an id; anything else is looked up as a name.
    val result = if (Arch.isUUID(s)) userDB getUserById s else userDB getUserByName s
    result map {
      case Some(u) => Right(UserIdName(u.id, u.name, u.enabled))
      case None    => Left(Error(s"User $s not found"))
    }
  }

  def asRoleIdName(ss: List[String]): TELM[List[RoleIdName]] =
    ss match {
      // Roles are resolved sequentially and keep their input order; e.g. ["admin","nope","x"]
      // returns Left("Role nope not found") without looking up "x".
      case Nil => Task.now(Right(Nil))
      case head :: tail =>
        asRoleIdName(head) flatMap {
          case Right(a) => asRoleIdName(tail) map (_ map (a :: _))
          case Left(err) => Task(Left(err))
        }
    }

  def asRoleIdName(s: String): TELM[RoleIdName] = {
    val result = if (Arch.isUUID(s)) userDB getRoleById s else userDB getRoleByName s
    result map {
      case Some(r) => Right(RoleIdName(r.id, r.name, r.enabled))
      case None    => Left(Error(s"Role $s not found"))
    }
  }
}
