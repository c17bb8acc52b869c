/*
 * Turns an uploaded XML export into users, roles, memberships and ACL entries, stores them as one
 * temporary record, and reports what each imported item would do against the current system. store
 * indexes every "node" element by name, sorts the nodes into groups by path prefix, and decodes
 * their JSON text into UserInfo, RoleInfo and ACLInfo values. It inserts the record into the
 * "A4Migration" collection with an expireAt one hour ahead. It then loads the existing users and
 * roles and passes everything to buildResults. Each ACL entry is checked either against the
 * Repository collection or against folders on disk, depending on ModuleControl's isRepertoire
 * flag.
 */
package ambience.a4migration

import ambience.a4migration.Action._
import ambience.a4migration.simplexml.Element
import ambience.framework.UserRoleInfo2
import ambience.module.ModuleControl
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexDB
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonArray
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch.Elixir
import com.alvator.codex.CodexCollection
import io.circe.parser
import io.circe.generic.auto._
import java.util.UUID

import com.alvator.arch.Path
import com.alvator.codex.CodexFilter.Eq

import scala.jdk.CollectionConverters._
import com.alvator.codex.CodexIndex.ExpireAt
import Migrator._

import java.io.File

object TempStore extends LoggingHelper2 {

  final case class XmlUserName(value: String)   extends AnyVal
  final case class XmlGroupName(value: String)  extends AnyVal

  final case class NamedNode(name: String, node: Element)
  final case class Member(user: String, group: String)

  type MembershipMap =  Map[XmlGroupName, List[XmlUserName]]

  /**
   * One hour in milliseconds (3,600,000), added to the current time to set the record's expireAt.
   */
  val OneHour: Long = 60 * 60 * 1000

  val UserPrefix       = "/module/usergroupdb/user/"
  val GroupPrefix      = "/module/usergroupdb/group/"
  val MembershipPrefix = "/module/usergroupdb/membership"
  val ACLPrefix        = "/module/repository/fs/"

  /**
   * Memoized, so the collection lookup and the creation of the expireAt index run at most once,
   * however many uploads share it.
   */
  lazy val cltnT: Task[CodexCollection] =
    (for {
      c <- Elixir.get[CodexDB].getCodexCollection("A4Migration")
      _ <- c.createIndexT(ExpireAt("expireAt"))
    } yield c).memoize

  /**
   * Not memoized, so each run of this task asks CodexDB for the collection again.
   */
  lazy val repoCltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("Repository")

  def store(xml: Element): Task[UploadResults] = {
    // Keyed by the node's name, so if two nodes share a name, only the later one is kept.
    val allNodes = (xml \\ "node").map(n => (n.name -> n)).toMap

    log.info(s"Got ${allNodes.size} nodes")

    val newUserNodes = allNodes.filter((t: (String, Element)) =>
      t match {
        case (name, _) => name.startsWith(UserPrefix)
      }
    ).map(p => NamedNode(p._1, p._2)).toList

    log.info(s"Got ${newUserNodes.size} user nodes")

    val newRoleNodes = allNodes.filter((t: (String, Element)) =>
      t match {
        case (name, _) => name.startsWith(GroupPrefix)
      }
    ).map(p => NamedNode(p._1, p._2)).toList

    log.info(s"Got ${newRoleNodes.size} role nodes")

    // Membership comes from the single node at exactly this path; if that node is missing or fails
    // to decode, the map is empty and every role gets no users.
    val membershipMap =
      buildMembershipMap(allNodes.get(MembershipPrefix).map(decodeMembership).getOrElse(List.empty))

    log.info(s"Got ${membershipMap.size} membership nodes")

    val aclNodes = allNodes.filter((t: (String, Element)) =>
      t match {
        case (name, _) => name.startsWith(ACLPrefix)
      }
    ).map(p => NamedNode(p._1, p._2)).toList

    log.info(s"Got ${aclNodes.size} ACL nodes")

    // The random id becomes the record's _id and is also returned in UploadResults, which ties the
    // report to the stored record.
    val uuid         = UUID.randomUUID.toString
    val newUserInfos = newUserNodes.flatMap(nodeToUserInfo)
    val newRoleInfos = newRoleNodes.flatMap(nodeToRoleInfo(_, membershipMap))
    val aclInfos     = aclNodes.flatMap(aclToACLInfo)

    val rec =
      Document(
        "_id" -> BsonString(uuid),
        "users" -> BsonArray.fromIterable(newUserInfos.map(u =>
          BsonDocument("name" -> u.name, "enabled" -> u.enabled))),
        "roles" -> BsonArray.fromIterable(newRoleInfos.map(r =>
          BsonDocument("name" -> r.name, "users" -> r.users))),
        "acl" -> BsonArray.fromIterable(aclInfos.map(a =>
          BsonDocument("path" -> a.path,
            "acl" -> a.access.map(a => BsonDocument("by" -> a.by, "write" -> a.write))))),
        "expireAt" -> BsonDateTime(System.currentTimeMillis + OneHour)
      )

    // The record is inserted before existing users and roles are loaded; if the insert fails, the
    // whole task fails and no results are built.
    for {
      cltn   <- cltnT
      _      <- cltn.insertOneT(rec)
      urInfo <- UserRoleInfo2.load
      existingUsers <- Task(urInfo.users.map(u => u._2.name).toSet)
      existingRoles <- Task(urInfo.roles.map(r => r._2.name).toSet)
      ret    <- buildResults(uuid, existingUsers, existingRoles, newUserInfos, newRoleInfos, aclInfos)
    } yield ret
  }

  /**
   * Only the first "acl" field found anywhere in the JSON is used; a missing or empty array gives
   * None, and the node is skipped. The path keeps its leading slash, e.g.
   * "/module/repository/fs/a/b" becomes "/a/b".
   */
  def aclToACLInfo(namedNode: NamedNode): Option[ACLInfo] =
    parser.parse(namedNode.node.text) match {
      case Right(v) =>
        for {
          list      <- (v \\ "acl").headOption.flatMap(_.asArray).flatMap(processACL)
          path      <- Some(namedNode.name.stripPrefix("/module/repository/fs"))
        } yield ACLInfo(path, list)

      case Left(_) => None
    }

  /**
   * Entries without a string "by" or a boolean "write" are dropped silently, so a non-empty input
   * can still yield Some(Nil).
   */
  def processACL(json: Vector[Json]): Option[List[ACL]] =
    if (json.isEmpty) None
    else {
      val acl = json.flatMap(j =>
        for {
          by    <- (j \\ "by").headOption.flatMap(_.asString)
          write <- (j \\ "write").headOption.flatMap(_.asBoolean)
        } yield ACL(by, write)
      )
      Some(acl.toList)
    }

  /**
   * Duplicate memberships are kept, so the same user can appear twice under one group.
   */
  def buildMembershipMap(members: List[Member]): MembershipMap =
    members.groupBy(_.group).map {
      case (group, members) =>
        XmlGroupName(group) -> members.map(m => XmlUserName(m.user))
    }

  /**
   * Users, roles and ACL definitions are sorted by name or path, so the output order does not
   * depend on map or node order.
   */
  def buildResults
  (uuid: String,
   existingUsers: Set[String],
   existingRoles: Set[String],
   newUserInfos:  List[UserInfo],
   newRolesInfos: List[RoleInfo],
   acl:           List[ACLInfo]): Task[UploadResults] = {

    val userNames = newUserInfos.map(buildUserName(existingUsers))
    val roles = newRolesInfos.map(buildRoles(existingRoles))
    // The ACL checks run one after another in list order, and each result stays paired with its
    // ACLInfo.
    val newACL    = Task.sequence(acl.map(buildACLAction))

    for {
      acl <- newACL
    } yield UploadResults(uuid,
      userNames.sortBy(_.value),
      roles.sortBy(_.name.value),
      acl.map {
        case (i, a) => ACLDefinition(i.path, i.access.map(b => ACLUpload(b.by, b.write)), a)
      }.sortBy(_.path))
  }

  /**
   * The Int is one of the action codes NotFound, CanUpdate, ACLPresent or IsFile.
   */
  def buildACLAction(acl: ACLInfo): Task[(ACLInfo, Int)] =
    if (Elixir.get[ModuleControl].isRepertoire) buildACLActionRepertoire(acl) else buildACLActionAmbience(acl)

  def buildACLActionAmbience(acl: ACLInfo): Task[(ACLInfo, Int)] = {
    val filter = Eq("path", BsonString(acl.path))
    for {
      repoCltn     <- repoCltnT
      optRepoEntry <- repoCltn.findO(filter).firstOptionL

      action <- Task(filterACLAmbience(optRepoEntry))
      out    <- Task((acl, action))
    } yield out
  }

  /**
   * A folder with the ACL file gives ACLPresent, a folder without it gives CanUpdate, a plain file
   * gives IsFile, and a missing path gives NotFound.
   */
  def buildACLActionRepertoire(acl: ACLInfo): Task[(ACLInfo, Int)] = Task {
    val root   = Migrator.rootFolder
    val actual = new File(root, Path(acl.path).toRelativeString)
    if (actual.exists) {
      if (actual.isDirectory) {
        if ((new File(actual, Migrator.ACLFilename)).exists) {
          (acl, ACLPresent)
        }
        else (acl, CanUpdate)
      }
      else (acl, IsFile)
    }
    else (acl, NotFound)
  }

  /**
   * A repository entry whose "acl" array is missing or empty gives CanUpdate; any entry with one
   * or more values gives ACLPresent.
   */
  def filterACLAmbience(optDoc: Option[Document]): Int =
    optDoc match {
      case Some(doc) =>
        val acl = doc.get[BsonArray]("acl")
          .map(a => a.getValues.asScala.toList)
          .getOrElse(List.empty[BsonValue])
        if (acl.isEmpty) CanUpdate else ACLPresent
      case _         => NotFound
    }

  /**
   * Bad JSON is logged and treated as no memberships rather than failing the upload.
   */
  def decodeMembership(membership: Element): List[Member] =
    parser.decode[List[Member]](membership.text) match {
      case Right(members) =>
        members

      case Left(err) =>
        log.error(s"Can't decode members: $err")
        List.empty
    }

  /**
   * The flag is true when a role with the same name already exists.
   */
  def buildRoles(existingRoles: Set[String])(role: RoleInfo): RoleDefinition =
    RoleDefinition(RoleName(role.name, existingRoles.contains(role.name)), role.users)

  /**
   * Always returns Some. For example, a node named "/module/usergroupdb/group/admins" becomes role
   * "admins" with its mapped users.
   */
  def nodeToRoleInfo(namedNode: NamedNode, memberships: MembershipMap): Option[RoleInfo] = {
    val group = XmlGroupName(namedNode.name.stripPrefix(GroupPrefix))
    val users = memberships.getOrElse(group, List.empty[XmlUserName])
    Some(RoleInfo(group.value, users.map(_.value)))
  }

  /**
   * Both "name" and "enabled" must be present; if either is missing, the result is None without a
   * log entry, while a JSON parse failure is logged.
   */
  def nodeToUserInfo(namedNode: NamedNode): Option[UserInfo] =
    parser.parse(namedNode.node.text) match {
      case Right(json) =>
        for {
          name    <- (json \\ "name").headOption.flatMap(_.asString)
          enabled <- (json \\ "enabled").headOption.flatMap(_.asBoolean)
        } yield UserInfo(name, enabled)

      case Left(err) =>
        log.warn(s"Can't parse user info ${namedNode.node.text}: $err")
        None
    }

  /**
   * The flag marks users whose name is already present in the system.
   */
  def buildUserName(existing: Set[String])(user: UserInfo): UserName =
    UserName(user.name, existing.contains(user.name))
}
