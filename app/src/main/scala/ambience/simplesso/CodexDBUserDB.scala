/*
 * Reads the platform's users, roles and privileges from three admin collections and turns their
 * documents into the platform's User, Role and Privilege values. Each collection lookup is
 * memoized, so it runs once and every later query shares it. Building a User takes two more
 * queries. The first loads the user's roles. The second loads every privilege held by id, either
 * by the user itself or by one of its enabled roles, so that those privileges can be reported by
 * name. Role and privilege references may be stored as ObjectIds or as strings, and idValue picks
 * the form a given id is queried in.
 */
package ambience.simplesso

import ambience.module.UserDB
import ambience.module.UserDB._
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.codex.CodexFilter.{Eq, In, Or}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.types.ObjectId
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

/**
 * The platform's users, roles and privileges in the admin database: `Users` {name, email, enabled,
 * roles: [role ids], privileges: [names or privilege ids]}, `Roles` {name, enabled, privileges: [names or
 * privilege ids]} and `Privileges` {name, description}. A user holds its own privileges and those of its
 * enabled roles.
 */
class CodexDBUserDB(codexDB: CodexDB) extends UserDB {
  val usersT: Task[CodexCollection]      = codexDB.getAdminCodexCollection("Users").memoize
  val rolesT: Task[CodexCollection]      = codexDB.getAdminCodexCollection("Roles").memoize
  val privilegesT: Task[CodexCollection] = codexDB.getAdminCodexCollection("Privileges").memoize

  /**
   * A missing or non-string field reads as "", so a document without an email gives an empty email
   * rather than failing.
   */
  private def str(doc: Document, key: String): String = doc.get[BsonString](key).map(_.getValue).getOrElse("")
  /**
   * A user or role counts as enabled only when the field is the boolean true; a missing field
   * means disabled.
   */
  private def enabled(doc: Document): Boolean = doc.get[BsonBoolean]("enabled").exists(_.getValue)
  /**
   * ObjectId keys become their 24-character hex form, matching what idValue turns back into an
   * ObjectId; any other key is read as a string.
   */
  private def id(doc: Document): String = doc.get[BsonValue]("_id").map {
    case oid: BsonObjectId => oid.getValue.toHexString
    case other             => other.asString.getValue
  }.getOrElse("")
  private def names(doc: Document, key: String): List[String] =
    // Only string entries are kept, so privilege entries stored as ObjectIds are dropped here and
    // resolved by id in toUser instead.
    doc.get[BsonArray](key).map(_.getValues.asScala.toList.collect { case s: BsonString => s.getValue }).getOrElse(Nil)
  private def idValue(id: String): BsonValue =
    // For example, a valid 24-hex id becomes an ObjectId, while "admin" stays a BsonString, so
    // lookups match either way an id was stored.
    if (ObjectId.isValid(id)) BsonObjectId(new ObjectId(id)) else BsonString(id)

  /**
   * A role's privileges keep both forms: ObjectIds as hex and strings as they are.
   */
  private def toRole(doc: Document): Role = Role(id(doc), str(doc, "name"), enabled(doc),
    doc.get[BsonArray]("privileges").map(_.getValues.asScala.toList.collect {
      case oid: BsonObjectId => oid.getValue.toHexString
      case s: BsonString     => s.getValue
    }).getOrElse(Nil))

  private def toUser(doc: Document): Task[User] = {
    val roleIds = doc.get[BsonArray]("roles").map(_.getValues.asScala.toSet).getOrElse(Set.empty[BsonValue])
    rolesT.flatMap(_.findO(In("_id", roleIds)).toListL).flatMap { roleDocs =>
      // The user document itself is the first holder, so its own privileges count whatever its
      // roles say; disabled roles add none, though they are still listed among the user's roles.
      val holders = doc :: roleDocs.filter(enabled)
      // The raw values are kept, strings and ObjectIds alike, so the next query can match
      // privileges by either kind of _id.
      val held    = holders.flatMap(_.get[BsonArray]("privileges").map(_.getValues.asScala).getOrElse(Nil)).toSet
      // the names held, and the names of the privileges whose ids are held
      privilegesT.flatMap(_.findO(In("_id", held)).toListL).map { byId =>
        // Privileges are the string entries of all holders, taken as names, plus the names of the
        // privileges found by id; the set removes duplicates.
        User(id(doc), str(doc, "name"), str(doc, "email"), roleDocs.map(toRole).toSet,
          (holders.flatMap(names(_, "privileges")) ++ byId.map(str(_, "name"))).toSet, enabled(doc))
      }
    }
  }

  private def findUser(filter: com.alvator.codex.CodexFilter): Task[Option[User]] =
    // Only the first matching document is used, and it is then expanded through toUser.
    usersT.flatMap(_.findO(filter).firstOptionL).flatMap {
      case Some(doc) => toUser(doc).map(Some(_))
      case None      => Task.now(None)
    }

  private def idNames(filter: com.alvator.codex.CodexFilter): Observable[UserIdName] =
    Observable.fromTask(usersT).flatMap(_.findO(filter)).map(doc => UserIdName(id(doc), str(doc, "name"), enabled(doc)))

  /**
   * The id goes through idValue so that a hex string finds a user whose _id is an ObjectId.
   */
  def getUserById(id: String): Task[Option[User]] = findUser(Eq("_id", idValue(id)))

  def getUserByName(name: String): Task[Option[User]] = findUser(Eq("name", BsonString(name)))

  def getUserIdNames: Observable[UserIdName] = idNames(com.alvator.codex.CodexFilter.All)

  def getRoles: Observable[Role] = Observable.fromTask(rolesT).flatMap(_.findO()).map(toRole)

  def getRoleIdNames: Observable[RoleIdName] = getRoles.map(role => RoleIdName(role.id, role.name))

  def getRoleByName(name: String): Task[Option[Role]] =
    rolesT.flatMap(_.findO(Eq("name", BsonString(name))).firstOptionL).map(_.map(toRole))

  /**
   * The role id is given the same BSON form as a stored role reference, so ObjectId and string
   * role ids both match.
   */
  def getUsersWithRole(role: Role): Observable[UserIdName] = idNames(Eq("roles", idValue(role.id)))

  def getPrivileges: Observable[Privilege] =
    Observable.fromTask(privilegesT).flatMap(_.findO()).map(doc => Privilege(id(doc), str(doc, "name"), str(doc, "description")))

  def getPrivilege(name: String): Task[Option[Privilege]] =
    privilegesT.flatMap(_.findO(Eq("name", BsonString(name))).firstOptionL)
      .map(_.map(doc => Privilege(id(doc), str(doc, "name"), str(doc, "description"))))

  /** Users holding the privilege, by name or id, themselves or through an enabled role. */
  def getUsersWithPrivilege(privilege: Privilege): Observable[UserIdName] = {
    // A holder may list the privilege by name or by id, so both forms are searched.
    val held = In("privileges", Set(BsonString(privilege.name), idValue(privilege.id)))
    Observable.fromTask(rolesT.flatMap(_.findO(held).toListL)).flatMap { roleDocs =>
      // Only enabled roles pass their privilege on; their _id values are used unchanged, so they
      // match the roles arrays of users as stored.
      val roleIds = roleDocs.filter(enabled).flatMap(_.get[BsonValue]("_id")).toSet
      idNames(Or(held, In("roles", roleIds)))
    }
  }

  /** The privilege of that name, added when it is not there yet. */
  def addPrivilege(name: String, description: String): Task[Privilege] =
    // An existing privilege of that name is returned unchanged, and its description is not
    // updated.
    getPrivilege(name).flatMap {
      case Some(privilege) => Task.now(privilege)
      case None =>
        // The ObjectId is created here, so the returned id equals the stored _id without reading
        // it back.
        val oid = new ObjectId()
        privilegesT.flatMap(_.insertOneT(Document("_id" -> BsonObjectId(oid), "name" -> BsonString(name),
          "description" -> BsonString(description)))).map(_ => Privilege(oid.toHexString, name, description))
    }
}
