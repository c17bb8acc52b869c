/*
 * One-time migration that gives every role and user holding the mod-messages privilege the new
 * mod-messages-send and mod-messages-delete privileges as well. run checks the patch registry and
 * only calls doRun if the patch is not yet recorded. doRun builds a PatchInfo, pushes both new
 * privilege ids onto the matching role and user documents, and then saves the patch record. Each
 * step is wrapped in EitherTELM, so the first Left stops the rest and is logged as an error by
 * run.
 */
package ambience.messages.patch

import ambience.arch._
import ambience.framework.AdminCollections
import ambience.messages.MessagesModule._
import ambience.module.UserDB
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.UserDB.{Privilege => UserDBPrivilege, _}
import Patcher._
import cats.data.OptionT
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexFilter.{Eq, In}
import com.alvator.codex.CodexUpdate.{PushEach, PushOptions}
import com.alvator.codex.{CodexCollection, CodexDB, CodexUpdate}
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive._
import org.mongodb.scala.Document
import org.mongodb.scala.bson.{BsonBoolean, BsonObjectId, BsonString}

object RunPatch extends LoggingHelper2 {

  implicit val scheduler: Scheduler = Scheduler.global

  final case class PatchInfo(sendPriv: UserDBPrivilege, deletePriv: UserDBPrivilege, users: List[UserIdName], roles: List[Role])

  val patchName = "Messages-Privilege-Change-8.0.2"

  val patchDesc = "mod-messages now means read only." +
    " new privileges mod-messages-send and mod-messages-delete added for sending messages and deleting messages." +
    " The patch gives any existing users or roles with mod-messages the new mod-messages-send and mod-messages-delete" +
    " privileges so they can still send and delete messages."

  /**
   * Lazy, so the Elixir lookups and collection tasks are resolved only when the patch first
   * touches them, not when the object loads.
   */
  lazy val userDB: UserDB = Elixir.get[UserDB]
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]
  lazy val usersCltnT: Task[CodexCollection] = AdminCollections.usersT
  lazy val rolesCltnT: Task[CodexCollection] = AdminCollections.rolesT

  /**
   * A Left from the registry lookup is only logged. Right(true) means the patch was already
   * applied, so nothing is changed. Right(false) runs the patch.
   */
  def run(): Task[Unit] = hasPatch(patchName).flatMap {
    case Left(lm)    => Task(log.error(lm.msg))
    case Right(true) => debugT(s"patch '$patchName' already applied")
    case Right(false) =>
      doRun().map {
        case Left(lm) => log.error(lm.msg)
        case Right(_) =>
      }
  }

  /**
   * savePatch runs last, only after roles and users were both updated without a Left, so a failed
   * run leaves the patch unrecorded.
   */
  private def doRun() = (for {
    info <- EitherTELM(getInfo())
    _    <- EitherTELM(Task { log.info(s"Patching '$patchName' ..."); Right(()) })
    _    <- EitherTELM(debugT(info.toString).map(_ => Right(())))
    _    <- EitherTELM(infoT(s"Updating Roles: ${info.roles.map(_.name).mkString(",")}").map(_ => Right(())))
    _    <- EitherTELM(updateRoles(info.roles, info))
    _    <- EitherTELM(infoT(s"Updating Users: ${info.users.map(_.name).mkString(",")}").map(_ => Right(())))
    _    <- EitherTELM(updateUsers(info.users, info))
    _    <- EitherTELM(infoT(s"Saving patch: ${patchName}").map(_ => Right(())))
    _    <- EitherTELM(savePatch(patchName, patchDesc))
  } yield ()).value

  /**
   * If mod-messages is not found, OptionT yields None at the first step, so neither new privilege
   * is created and a Left is returned. Roles are all loaded, then filtered in memory to those
   * whose privilegeIds include the mod-messages id.
   */
  private def getInfo() = (for {
    modMessages       <- OptionT(userDB.getPrivilege("mod-messages"))
    modMessagesSend   <- OptionT.liftF(addPrivilege(ModMessagesSend))
    _                 <- OptionT.liftF(infoT(s"Added mod-messages-send with id:${modMessagesSend.id}"))
    modMessagesDelete <- OptionT.liftF(addPrivilege(ModMessagesDelete))
    _                 <- OptionT.liftF(infoT(s"Added mod-messages-delete with id:${modMessagesDelete.id}"))
    modMessageUsers   <- OptionT.liftF(usersWithDirectPrivilege(modMessages.id))
    roles             <- OptionT.liftF(userDB.getRoles.toListL)
  } yield PatchInfo(modMessagesSend, modMessagesDelete, modMessageUsers, roles.filter(_.privilegeIds.contains(modMessages.id)))
    ).value.map {
    case Some(value) => Right(value)
    case None        => leftError(s"Problem finding 'mod-messages', 'mod-messages-send' or 'mod-messages-delete'")
  }

  def addPrivilege(priv: Privilege): Task[UserDBPrivilege] = userDB.addPrivilege(priv.name, priv.description)

  /**
   * Updates every listed user in one updateMany call, matching on _id. Any exception from the task
   * becomes a Left carrying the exception text.
   */
  private def updateUsers(users: List[UserIdName], info: PatchInfo): TELMU = {
    val ids = users.map(u => BsonObjectId(u.id))
    val filter = In("_id", ids.toSet)
    val update = patchPrivileges(info)
    (for {
      c <- usersCltnT
      _ <- c.updateManyT(filter, update).void
    } yield RUnit).onErrorHandle(ex => Left(lmError(ex.toString)))
  }

  /**
   * Same as updateUsers but against the roles collection. Errors are likewise turned into a Left
   * rather than failing the task.
   */
  private def updateRoles(roles: List[Role], info: PatchInfo): TELMU = {
    val ids = roles.map(r => BsonObjectId(r.id))
    val filter = In("_id", ids.toSet)
    val update = patchPrivileges(info)
    (for {
      c <- rolesCltnT
      _ <- c.updateManyT(filter, update).void
    } yield RUnit).onErrorHandle(ex => Left(lmError(ex.toString)))
  }

  /**
   * Finds users whose own privileges field holds the id. Privileges gained only through a role are
   * not matched here; those are covered by updating the roles.
   */
  def usersWithDirectPrivilege(id: String): Task[List[UserIdName]] = {
    val pid = BsonObjectId(id)
    Observable.fromTask(usersCltnT).flatMap(users =>
      users.findO(Eq("privileges", pid)).flatMap(doc => Observable.fromIterable(buildUserIdName(doc)))
    ).toListL
  }

  /**
   * Yields None when _id, name or enabled is missing or of another BSON type. Such users are
   * dropped by usersWithDirectPrivilege and so are not updated.
   */
  def buildUserIdName(doc: Document): Option[UserIdName] = for {
    id      <- doc.get[BsonObjectId]("_id").map(_.getValue.toHexString)
    name    <- doc.get[BsonString]("name").map(_.getValue)
    enabled <- doc.get[BsonBoolean]("enabled").map(_.getValue)
  } yield UserIdName(id, name, enabled)

  // Appends the new send and delete privilege ids to the document's privileges array
  private def patchPrivileges(info: PatchInfo): CodexUpdate =
    PushEach("privileges", PushOptions(), BsonObjectId(info.sendPriv.id), BsonObjectId(info.deletePriv.id))

  private def infoT(msg: String): Task[Unit] = Task(log.info(msg))
  private def debugT(msg: String): Task[Unit] = Task(log.debug(msg))

}
