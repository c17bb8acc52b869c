/*
 * Handles a request to change one file's access rules and builds the panel that offers that
 * editor. apply decodes the submitted JSON into an AccessRightsChange. auditRun runs the change
 * and then records an audit entry whatever the reply. run checks that the request's paths agree
 * and works out the user's write access both now and after the change. logic then picks an error,
 * or applies the rules through setACL.
 */
package ambience.repository.actions

import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.PanelExtras.{
  AccessRights,
  AccessRightsChange,
  AccessRightsSetup
}
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.actions.ActionHelper.{audit, buildAction, setACL}
import ambience.repository.{AccessChecker, Metadata, PanelExtras}
import cats.implicits._
import com.alvator.arch.{LoggingHelper2, Path}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

object AccessControlFile extends LoggingHelper2 {
  def panel(path: Path): Panel = {
    val setup = AccessRightsSetup(
      path.toString
    )
    Panel(
      List(
        Panel.Item(AccessRights, "acl", "Access Rights", setup.asJson)
      )
    )
  }

  def apply(user: User, json: Json): Task[ActionResult] =
    json.as[AccessRightsChange] match {
      case Right(setup) => auditRun(user, setup)
      case Left(err) =>
        log warn s"Can't process ${json.noSpaces}: $err"
        Task now ActionResult("error", "Invalid request")
    }

  def auditRun(user: User, info: AccessRightsChange): Task[ActionResult] =
    for {
      reply <- run(user, info)
      // The audit entry records both error and success replies, and includes the full request
      // JSON.
      _ = audit(user, buildAction(reply, info.path, "access-control-file", info.asJson.some))
    } yield reply

  def run(user: User, setup: AccessRightsChange): Task[ActionResult] =
    if (setup.path != setup.acl.path) Task now ActionResult("error", "Invalid path in request")
    else if (setup.path != setup.acl.definedAt)
      Task now ActionResult("info", "No change", close = true)
    else {
      val path = Path(setup.path)
      for {
        checker      <- Task now AccessChecker(user)
        writable     <- checker canWrite path
        // whether the user would still be able to write once the new rules apply
        canStillWrite <- if (setup.acl.rules.isEmpty) checker canWrite path.parent
                        else Task(checker canWrite metadata(setup.acl.rules))
        reply        <- logic(writable, canStillWrite, path, setup)
      } yield reply
    }

  def logic(writable: Boolean, canStillWrite: Boolean, path: Path, setup: AccessRightsChange): Task[ActionResult] =
    // This check comes first, so a lockout error wins over "not writable".
    if (!canStillWrite) Task now ActionResult(
      "error",
      "Change disallowed as it would be irreversible. (Write permissions removed)"
    ) else if (!writable) Task now ActionResult("error", "File is not writable")
    else setACL(path, setup.acl.rules).map(_ => ActionResult("info", "ACL updated", close = true))

  /**
   * Only the by and write fields are kept for each rule when checking access.
   */
  def metadata(values: List[PanelExtras.Access]): Metadata.ACL =
    Metadata.ACL(values.map(a => Metadata.Access(a.by, a.write)))

}
