/*
 * Loads one staged migration document by its uuid, parses its users, roles and ACL arrays into the
 * case classes below, then writes them in a fixed order: users, roles (with membership), ACLs, and
 * finally an audit entry. Parsing drops any entry whose fields are missing or of the wrong BSON
 * type instead of failing. ACLs go either to per-directory JSON files under the disk root or to
 * Repository documents, chosen by the module mode. Each write step calls UserRoleInfo2.load to
 * turn names into ids.
 */
package ambience.a4migration

////////////////////////////////////////////////////////////////////////////////////////////////////
import java.io._
import java.nio.file._

import ambience.framework.{AdminCollections, UserRoleInfo2}
import ambience.module.UserDB.{RoleIdName, User}
import ambience.module.{ModuleControl, UserDB}
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.AuditMessage
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2, Path}
import com.alvator.codex.CodexFilter.{And, Eq, In, Size}
import com.alvator.codex.CodexUpdate.{AddToSet, Set}
import com.alvator.codex.{CodexCollection, CodexDB}
import com.typesafe.config.Config
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.{Document, bson}
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonDocument, BsonObjectId, BsonString, BsonValue}

import scala.jdk.CollectionConverters._

////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Transfer users, roles, and ACLs from A4 TempStore
 */
////////////////////////////////////////////////////////////////////////////////////////////////////
object Migrator extends LoggingHelper2 {
////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Structure Classes
//
////////////////////////////////////////////////////////////////////////////////////////////////////
  case class Structure(
      users: List[UserInfo],
      roles: List[RoleInfo],
      acl: List[ACLInfo]
  )

  /**
   * One staged user; buildUserInfo drops entries lacking either a string name or a boolean
   * enabled.
   */
  case class UserInfo(
    name: String,
    enabled: Boolean
  )

  /**
   * users holds member user names; non-string members are dropped when parsing.
   */
  case class RoleInfo(
    name: String,
    users: List[String]
  )

  /**
   * path is a repository path; it is matched against Repository documents or turned into a
   * directory under rootFolder.
   */
  case class ACLInfo(
    path: String,
    access: List[ACL]
  )

  /**
   * by is "*", a role name or a user name, resolved to an id in getIdFromName.
   */
  case class ACL(
    by: String,
    write: Boolean
  )

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Constants
//
////////////////////////////////////////////////////////////////////////////////////////////////////
  lazy val auditAppender  : AuditAPI.AuditAppender  = Elixir.get[AuditAPI.AuditAppender]
  lazy val auditComponent : AuditAPI.Component      = AuditAPI.Component("a4-migration", "migrate")
  lazy val codexDB        : CodexDB                 = Elixir.get[CodexDB]
  /**
   * Staged migrations, looked up by an _id equal to the uuid string passed to run.
   */
  lazy val cltnT          : Task[CodexCollection]   = codexDB.getCodexCollection("A4Migration")
  lazy val userCltnT      : Task[CodexCollection]   = AdminCollections.usersT
  lazy val roleCltnT      : Task[CodexCollection]   = AdminCollections.rolesT
  lazy val repoCltnT      : Task[CodexCollection]   = codexDB.getCodexCollection("Repository")
  /**
   * Repertoire ACL files are written into directories resolved against this root.
   */
  lazy val rootFolder     : File                    = new File(Elixir.get[Config].getString("ambience.repository.disk.root"))
  lazy val ACLFilename    : String                  = ".elx-acl.json"

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Operations
//
////////////////////////////////////////////////////////////////////////////////////////////////////
  def run(user: UserDB.User, uuid: String): Task[LogMessage] =
    // Yields an Error message when no staged document has this uuid; otherwise runs the full
    // migration, which yields LogMessage.None.
    for {
        cltn <- cltnT

        msg  <-
            cltn.findO(Eq("_id", BsonString(uuid))).firstOptionL flatMap {
//
//  Found staged A4 Migration
//
                case Some(doc) =>

                    // Malformed entries have already been removed here, so later steps only see
                    // complete records.
                    val migrates = extract(doc)
                    addUsersRolesAndACL(user, migrates)

//
//  Staged Migration not found - post error message
//
                case None => Task.now(LogMessage.Error("Migration entry removed from temp store"))
            }
    } yield msg

  /**
   * Order matters: users must exist before roles attach to them by name, and both must exist
   * before ACL names resolve to ids. A failure in any step fails the Task, so later steps and the
   * audit entry are skipped.
   */
  def addUsersRolesAndACL(user: UserDB.User, s: Structure): Task[LogMessage] =
    for {
      _ <- addUsers(s.users)
      _ <- addRoles(s.roles)
      _ <- addACL(s.acl)
      _ <- auditT(user, s)
    } yield LogMessage.None

  /**
   * The counts are of parsed entries, not of records actually inserted, since existing users and
   * roles are skipped silently.
   */
  def auditT(user: User, s: Structure): Task[Unit] = Task {
    auditAppender append AuditMessage(
      user.name, auditComponent,
      AuditAPI.Action(true, "Migration", "Migrated",
        Some(s"Found ${s.users.length} Users, ${s.roles.length} Roles and ${s.acl.length} ACLs to add")))
  }

  def addACL(acls: List[ACLInfo]): Task[Unit] =
    if Elixir.get[ModuleControl].isRepertoire
    then addACLRepertoire(acls)
    else addACLAmbience(acls)

  /**
   * Calls setACL once per entry, one after another; completedL only signals when all entries are
   * done.
   */
  def addACLRepertoire(acls: List[ACLInfo]): Task[Unit] = {
      for {
        userroles   <- Observable fromTask UserRoleInfo2.load
        acl         <- Observable fromIterable acls
      } yield {
        setACL(Path(acl.path), acl.access, userroles)
      }
    }.completedL

  /**
   * Paths that are not an existing directory are skipped. The file is created only when absent, so
   * an existing ACL file is never overwritten, and a path with no rules gets no file. Rules whose
   * name does not resolve are left out of the array.
   */
  def setACL(path: Path, rules: List[ACL], userroles: UserRoleInfo2.Info) = {
      val parent = pathToFile(path)

      if parent.isDirectory then
        for {
          _ <- rules
          } {
                  val aclArray = BsonArray.fromIterable(rules flatMap {acl => buildAccess(acl, userroles)})
                  val doc       = BsonDocument("acl" -> aclArray)
                  val json      = doc.toJson

                  val file = new File(parent, ACLFilename)

                  if (!file.exists) then {
                    // Writes the UTF-8 JSON of a document of the form {"acl": [{"by": ...,
                    // "write": ...}, ...]}.
                    Files write (file.toPath, json getBytes "UTF-8")
                  }
          }
    }

  def buildAccess(rule: ACL, userroles: UserRoleInfo2.Info): Option[BsonDocument] = getIdFromName(rule, userroles)

  /**
   * The repository path is turned into a relative path under rootFolder.
   */
  def pathToFile(path: Path): File = new File(rootFolder, path.toRelativeString)

  def addACLAmbience(acls: List[ACLInfo]): Task[Unit] = {
      for {
        repoCltn    <- Observable fromTask repoCltnT
        // Loaded once, after users and roles were added, so names created by this migration can
        // resolve.
        userroles   <- Observable fromTask UserRoleInfo2.load
        acl         <- Observable fromIterable acls
        upserted    <- Observable fromTask updateACL(acl, userroles, repoCltn)
      } yield upserted
    }.completedL

  /**
   * Example: rules for role "admins" (id r1) and an unknown "bob" give acl [{by: "role-r1",
   * write}], and "bob" is dropped. The filter also requires an empty acl array, so documents that
   * already carry rules are left alone. If no rule resolves, nothing is written.
   */
  def updateACL(acl: ACLInfo, userroles: UserRoleInfo2.Info, repoCltn: CodexCollection): Task[Unit] = {
    val processAcl  = acl.access flatMap {access => getIdFromName(access, userroles)}

    if (!processAcl.isEmpty) {
      val update = Set("acl", BsonArray.fromIterable(processAcl))
      val filter = And(Eq("path", BsonString(acl.path)), Size("acl", 0))

      repoCltn.updateOneT(filter, update).void
    } else {
      Task.unit
    }
  }

  /**
   * Tries "*" first, then role names, then user names, so a name used by both a role and a user
   * becomes a role reference. Unknown names give None. The getOrElse "" fallbacks cannot be
   * reached, because exists has already confirmed a match.
   */
  def getIdFromName(access: ACL, userroles: UserRoleInfo2.Info): Option[BsonDocument] = {
    val users = userroles.users.values.toList
    val roles = userroles.roles.values.toList

    if   access.by == "*"
    then Some(BsonDocument("by" -> "*", "write" -> access.write))
    else if roles exists (_.name == access.by)
         then {
           val role: String = roles find (_.name == access.by) map {x => x.id} getOrElse ""
           Some(BsonDocument("by" -> ("role-" + role), "write" -> access.write))
         }
         else if users exists (_.name == access.by)
              then {
                val user: String = users find (_.name == access.by) map {x => x.id} getOrElse ""
                Some(BsonDocument("by" -> ("user-" + user), "write" -> access.write))
              }
              else None
  }

  def addUsers(newUsers: List[UserInfo]): Task[Unit] = {
      for {
        userCltn    <- Observable fromTask userCltnT
        user        <- Observable fromIterable newUsers
        // Placed after the user generator, so load is called once per user before that user's
        // existence check.
        userroles   <- Observable fromTask UserRoleInfo2.load
        upserted    <- Observable fromTask upsertUser((userroles.users.map(_._2.name)).toList, user, userCltn)
      } yield upserted
    }.completedL

  /**
   * Name match is exact and case-sensitive; an existing name leaves that user untouched, including
   * its enabled flag.
   */
  def upsertUser(existingUsers: List[String], user: UserInfo, userCltn: CodexCollection): Task[Unit] =
    if existingUsers.contains(user.name)
    then Task.unit
    else {
      val rec = buildUser(user.name, user.enabled)
      userCltn.insertOneT(rec).void
    }

  /**
   * New users start with no roles or privileges; roles are attached afterwards by addRoleToUsers.
   */
  def buildUser(name: String, enabled: Boolean): Document =
    Document(
      "name"          -> BsonString(name),
      "enabled"       -> BsonBoolean(enabled),
      "roles"         -> BsonArray.fromIterable(Seq()),
      "privileges"    -> BsonArray.fromIterable(Seq()),
      "lastModified"  -> BsonDateTime(System.currentTimeMillis)
    )

  def addRoles(roles: List[RoleInfo]): Task[Unit] = {
      for {
        // Loaded once before iterating, so roles inserted inside this loop are not in the snapshot
        // used by upsertRole.
        userroles   <- Observable fromTask UserRoleInfo2.load
        roleCltn    <- Observable fromTask roleCltnT
        role        <- Observable fromIterable roles
        // Re-keys the loaded roles by name so upsertRole can look up a staged role name directly.
        id          <- Observable fromTask upsertRole(role.name, userroles.roles.map(kv => kv._2.name -> kv._2), roleCltn)
        added       <- Observable fromTask addRoleToUsers(id, role)
      } yield added
    }.completedL

  /**
   * AddToSet keeps the role id from being added twice to a user. Example: three names listed with
   * two existing users gives matchedCount 2 and a warning. A repeated name also triggers the
   * warning, because the Set removes duplicates while length counts them.
   */
  def addRoleToUsers(roleId: BsonObjectId, role: RoleInfo): Task[Unit] = {
    for {
      userCltn  <- userCltnT

      reply     <- userCltn updateManyT (
                      In("name", (role.users map (BsonString(_))).toSet),
                      AddToSet("roles", roleId)
                   )
    } yield {
                    if   (reply.matchedCount != role.users.length)
                    then log warn
                         s"AddRoleToUsers:${role.name} ${role.users mkString ","} match count ${reply.matchedCount}"
    }
  }

  /**
   * An existing role reuses its stored id. A new role gets an ObjectId generated here, which is
   * returned once the insert completes so members can reference it.
   */
  def upsertRole(name: String, existingRoles: Map[String, UserRoleInfo2.RoleName], roleCltn: CodexCollection): Task[BsonObjectId] =
    existingRoles get name match
    {
      case Some(role) => Task now BsonObjectId(role.id)
      case None       =>
          val id = new BsonObjectId
          roleCltn insertOneT buildRole(id, name) as id
    }

  /**
   * Migrated roles are created enabled, with an empty description and no privileges.
   */
  def buildRole(id: BsonObjectId, name: String): Document =
    Document(
      "_id"         -> id,
      "name"        -> BsonString(name),
      "description" -> BsonString(""),
      "privileges"  -> BsonArray.fromIterable(Seq()),
      "enabled"     -> BsonBoolean(true),
      "lastModified"-> BsonDateTime(System.currentTimeMillis)
    )

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Document Structure to Structure Instance
//
////////////////////////////////////////////////////////////////////////////////////////////////////
  def extract(doc: Document): Structure = {
    // A missing or non-array field yields an empty list, so that section migrates nothing.
    val users: List[BsonValue]  = doc.get[BsonArray]("users") map (_.getValues.asScala.toList) getOrElse List()
    val roles: List[BsonValue]  = doc.get[BsonArray]("roles") map (_.getValues.asScala.toList) getOrElse List()
    val acl: List[bson.BsonValue] = doc.get[BsonArray]("acl") map (_.getValues.asScala.toList) getOrElse List()

    Structure(
      users flatMap buildUserInfo,
      roles flatMap buildRoleInfo,
      acl   flatMap buildACLInfo
    )
  }

  /**
   * Needs both fields with the expected BSON types; a wrong type yields None, as a missing field
   * does.
   */
  def buildUserInfo(bv: BsonValue): Option[UserInfo] =
    bv match {
      case bd: BsonDocument =>
          val doc = Document(bd)

          doc.get[BsonString]("name") map (_.getValue) flatMap {name =>
          doc.get[BsonBoolean]("enabled") map (_.getValue) map {enabled =>
          UserInfo(name, enabled)}}

      case _ => None //unexpected type
    }

  def buildRoleInfo(bv: BsonValue): Option[RoleInfo] =
    bv match {
      case bd: BsonDocument =>
          val doc = Document(bd)

          doc.get[BsonString]("name") map (_.getValue) flatMap {name =>
          // A role with no users array is dropped entirely, while an empty array keeps the role
          // with no members.
          doc.get[BsonArray]("users") map (_.getValues.asScala.toList) flatMap {usersB =>
          Some(bsonValuesToStrings(usersB)) map {users =>
          RoleInfo(name, users)}}}

      case _ => None //unexpected type
    }

  def buildACLInfo(bv: BsonValue): Option[ACLInfo] =
    bv match {
      case bd: BsonDocument =>
          val doc = Document(bd)

          doc.get[BsonString]("path") map (_.getValue) flatMap {path =>
          // An entry without an acl array is dropped; invalid rules inside it are filtered
          // individually by bsonValuesToACL.
          doc.get[BsonArray]("acl") map (_.getValues.asScala.toList) flatMap {aclB =>
          Some(bsonValuesToACL(aclB)) map {acl =>
          ACLInfo(path, acl)}}}

      case _ => None //unexpected type
    }

  /**
   * Each rule needs a string by and a boolean write; other elements are skipped without affecting
   * the rest.
   */
  def bsonValuesToACL(bvs: List[BsonValue]): List[ACL] =
    bvs flatMap {bv =>
      bv match {
        case bd: BsonDocument =>
            val doc = Document(bd)

            doc.get[BsonString]("by") map (_.getValue) flatMap {by =>
            doc.get[BsonBoolean]("write") map (_.getValue) map {write =>
            ACL(by, write)}}

        case _ => None
      }
    }

  def bsonValuesToStrings(bvs: List[BsonValue]): List[String] = bvs flatMap (bsonValueToOptString(_))

  /**
   * Only BsonString yields a value; numbers or nulls in a member list are discarded.
   */
  def bsonValueToOptString(bv: BsonValue): Option[String] =
    bv match {
      case s: BsonString => Some(s.getValue)
      case _             => None
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
}
