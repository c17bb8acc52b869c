/*
 * Stores and reads user accounts in a document collection reached through the codex database
 * layer. The companion object converts between the account models and BSON documents, filling in
 * defaults for optional fields that are missing. Each class method first resolves the collection
 * handle usersT and then runs its query or update as a Monix Task. Building the class starts init
 * on the global scheduler, which makes "name" a unique column and may create a first admin
 * account. The login bookkeeping methods start their updates and return at once, so callers see
 * neither the result nor any error.
 */
package ambience.simplesso.identity

import ambience.codex.DocumentManager
import ambience.simplesso.IdentityModel._
import ambience.simplesso.identity.IdentityDB.PasswordError
import ambience.simplesso.identity.IdentityDB.PasswordError._
import ambience.simplesso.twofa.SecretHandler
import com.alvator.arch.Elixir.get
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.{ErrorEx, _}
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.CodexFindOptions.{Retain, projections}
import com.alvator.codex.CodexUpdate.{Combine, CurrentTimestamp, Inc}
import com.alvator.identity.HashedString
import com.alvator.identity.UserManagement._
import java.util.concurrent.TimeUnit.SECONDS
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.{BsonBoolean, BsonDateTime, BsonDocument, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import scala.concurrent.duration.FiniteDuration

object IdentityDB {
  enum PasswordError {
    case NoSuchUser
    case UserLimitReached

  }

  /**
   * Writes only identity, flags, password hash and email, so a fresh document has no failedLogins
   * or TOTP secret and toUserPassword reads them back as 0 and "". lastPasswordChange is stamped
   * with the current time at insertion and is not taken from u.
   */
  def insertableUserDoc(u: UserPassword): Document = {
    val doc = new BsonDocument()
    doc.append("_id", u.id)
    doc.append("name", new BsonString(u.name))
    doc.append("enabled", new BsonBoolean(u.enabled))
    doc.append("password", new BsonString(u.password.value))
    doc.append("changePassword", new BsonBoolean(u.changePassword))
    doc.append("email", new BsonString(u.email))

    doc.append("lastPasswordChange", new BsonDateTime(System.currentTimeMillis))

    Document(doc)
  }

  def toUser(doc: Document): User = {
    // "_id" must be an ObjectId and "name" a string, or this throws. A missing enabled or
    // changePassword reads as false, email as "", and lastPasswordChange as 0L.
    val id = doc[org.bson.BsonValue]("_id").asObjectId.getValue.toHexString
    val name = doc[org.bson.BsonValue]("name").asString.getValue
    val enabled = doc.get[org.bson.BsonValue]("enabled").exists(_.asBoolean().getValue)
    val changePassword = doc.get[org.bson.BsonValue]("changePassword").exists(_.asBoolean().getValue)
    val email = doc.get[org.bson.BsonValue]("email").map(_.asString.getValue).getOrElse("")
    val lastPasswordChange = doc.get[org.bson.BsonValue]("lastPasswordChange").map(_.asDateTime.getValue).getOrElse(0L)
    User(id, name, enabled, changePassword, email, lastPasswordChange)
  }

  def toUserPassword(doc: Document): UserPassword = {
    val id                 = doc[org.bson.BsonValue]("_id").asObjectId
    val name               = doc[org.bson.BsonValue]("name").asString.getValue
    val enabled            = doc.get[org.bson.BsonValue]("enabled").exists(_.asBoolean().getValue)
    val password           = HashedString(doc.get[org.bson.BsonValue]("password").map(_.asString.getValue).getOrElse(""))
    val changePassword     = doc.get[org.bson.BsonValue]("changePassword").exists(_.asBoolean().getValue)
    val email              = doc.get[org.bson.BsonValue]("email").map(_.asString.getValue).getOrElse("")
    // The TOTP secret is stored under the field name SecretHandler owns, so both sides read and
    // write the same key.
    val totp               = doc.get[org.bson.BsonValue](SecretHandler.SecretField).map(_.asString.getValue).getOrElse("")
    val failedLogins       = doc.get[org.bson.BsonValue]("failedLogins").map(_.asInt32.intValue).getOrElse(0)
    val lastPasswordChange = doc.get[org.bson.BsonValue]("lastPasswordChange").map(_.asDateTime.getValue).getOrElse(0L)

    UserPassword(id, name, enabled, password, changePassword, email, totp, failedLogins, lastPasswordChange)
  }

}

class IdentityDB(identityModule: SSOLoginHandler, userCollectionName: String)
    extends LoggingHelper2 {
  import IdentityDB._
  import com.alvator.codex.{CodexFilter, CodexUpdate}
  import org.mongodb.scala.bson.{BsonObjectId, BsonString}

  implicit val exeCxt: Scheduler = identityModule.exeCxt

  val DefaultTimeout        = FiniteDuration(30, SECONDS)
  val CreateInitialIdentity = false

  /**
   * A Task rather than a collection. Every method sequences it before touching the data, and the
   * one-level-nested Tasks this produces are flattened.
   */
  val usersT = get[CodexDB].getCodexCollection(userCollectionName)

  // Not awaited, so early queries can run before the unique column exists. The future's outcome,
  // including any failure, is discarded here.
  init().runToFuture(Scheduler.global)

  private def init(): Task[Unit] = for {
    users <- usersT
    _     <- DocumentManager.setupUniqueColumn(users, "name")
    count <- users.countDocumentsT()
    _     <- createInitialIdentity(count)
  } yield ()

  private def createInitialIdentity(count: Long): Task[Unit] = {
    // Both conditions must hold. With CreateInitialIdentity set to false, an empty collection
    // stays empty.
    if (count == 0 && CreateInitialIdentity) {
      val oid       = new BsonObjectId
      val newpass   = buildRandomPassword()
      val encrypted = encrypt("admin", newpass)
      val u         = UserPassword(oid, "admin", true, encrypted)
      insert(u)
        .map { message =>
          // insert reports success as None, so any other value is a refused insert and is only
          // logged.
          message match {
            case None => {
              log.info("No users available, so one has been created")
              log.info("Log in as admin with password " + newpass)
              log.info("You can then change the password and add more users")
            }
            case _ => log.info(s"No users available: $message")
          }
        }
        .onErrorHandle { ex =>
          log.error("Unable to add an admin user: " + ex)
        }
    } else {
      Task.unit
    }
  }

  /**
   * Insert failures are turned into Error values rather than a failed Task. A clash on the unique
   * name gives "Duplicate User Id", and every other failure gives "Unable to add user".
   */
  def insert(u: UserPassword): Task[LogMessage] = {
    for {
      users <- usersT
    } yield {
      users
        .insertOneT(insertableUserDoc(u))
        .map { _ =>
          None
        }
        .onErrorHandle { ex =>
          val msg = ex.getMessage()
          log.warn(s"add($u) " + msg)
          // E11000 is the duplicate key error on the unique "name" column
          if (msg.contains("E11000"))
            Error("Duplicate User Id")
          else
            Error("Unable to add user")
        }
    }
  }.flatten

  def getByName(name: String): Task[Option[User]] =
    for {
      users <- usersT
      doc   <- users.findO(Eq("name", BsonString(name))).firstOptionL
    } yield doc.map(toUser)

  def getById(oid: BsonObjectId): Task[Option[User]] =
    for {
      users <- usersT
      doc   <- users.findO(whereId(oid)).firstOptionL
    } yield doc.map(toUser)

  /**
   * The increment is started on the global scheduler and forgotten, so a failed update is not
   * reported to the caller.
   */
  def bumpFailedLogins(oid: BsonObjectId): Unit =
    (for {
      users <- usersT
    } yield (users.updateOneT(whereId(oid), Inc("failedLogins", 1))))
      .flatten
      .runAsyncAndForget(Scheduler.global)

  /**
   * Clearing the counter and stamping lastLogin are combined into one update on the same document.
   */
  def successfulLogin(oid: BsonObjectId): Unit = {
    val updates = Combine(
      CodexUpdate.Set("failedLogins", new BsonInt32(0)),
      CurrentTimestamp("lastLogin")
    )
    (for {
      users <- usersT
    } yield (users.updateOneT(whereId(oid), updates)))
      .flatten
      .runAsyncAndForget(Scheduler.global)

  }

  /**
   * The same reset as in successfulLogin, but without touching lastLogin.
   */
  def resetFailedLogins(oid: BsonObjectId): Unit =
    (for {
      users <- usersT
    } yield (users.updateOneT(
      whereId(oid),
      CodexUpdate.Set("failedLogins", new BsonInt32(0))
    ))).flatten.runAsyncAndForget(Scheduler.global)

  /**
   * A document with no match becomes Left(NoSuchUser). A match is decoded with defaults by
   * toUserPassword.
   */
  def getUserPassword(oid: BsonObjectId): Task[Either[PasswordError, UserPassword]] =
    (for {
      users <- usersT
      doc   <- users.findO(whereId(oid)).firstOptionL
    } yield doc.map(toUserPassword)).map(_.toRight(NoSuchUser))

  def getUserPassword(name: String): Task[Either[PasswordError, UserPassword]] =
    (for {
      users <- usersT
      // Because "name" is a unique column, firstOptionL finds at most one relevant document.
      doc   <- users.findO(Eq("name", BsonString(name))).firstOptionL
    } yield doc.map(toUserPassword)).map(_.toRight(NoSuchUser))

  def names(): Task[Set[String]] =
    for {
      users <- usersT
      // The projection keeps only "name", and the Set drops any repeats.
      reply <- users.findO(projections(Retain("name"))).toListL
    } yield reply.map(doc => doc[org.bson.BsonValue]("name").asString.getValue).toSet

  def idMap(): Task[Map[UserId, String]] =
    for {
      users <- usersT
      // Builds a map from id to name. Since _id is unique per document, no entry overwrites
      // another in toMap.
      reply <- users.findO(projections(Retain("_id", "name"))).toListL
    } yield reply
      .map { doc =>
        val id = UserId(doc[org.bson.BsonValue]("_id").asObjectId)
        id -> doc[org.bson.BsonValue]("name").asString.getValue
      }
      .toMap

  def all(): Task[List[User]] =
    for {
      users <- usersT
      // This binding shadows the collection named users with the decoded list.
      users <- users.findO().map(toUser).toListL
    } yield users

  def delete(oid: BsonObjectId): Task[LogMessage] = {
    (for {
      users <- usersT
    } yield {
      users.deleteOneT(whereId(oid)).map {
        // A deleted count of 1 means success (None). A count of 0 means no document had that id,
        // and it is reported with the id in hex. Database exceptions become ErrorEx instead of
        // failing the Task.
        _.getDeletedCount match {
          case 1 => None
          case _ =>
            Error("Unable to delete user " + oid.getValue.toHexString)
        }
      }.onErrorHandle { ex =>
        ErrorEx("Error in user delete: " + ex, ex)
      }
    }).flatten
  }

  /**
   * This is the shared id filter for every lookup, update and delete by ObjectId.
   */
  def whereId(oid: BsonObjectId): CodexFilter = Eq("_id", oid)

}
