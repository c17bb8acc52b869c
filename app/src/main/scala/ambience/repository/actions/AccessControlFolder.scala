/*
 * Handles folder access-control changes: panel exposes a path's access rights as one JSON panel
 * item, and apply decodes a submitted change, runs it and audits the reply. run checks the
 * request's paths, then checks the user's current write access and whether the proposed rules
 * would still grant write. logic applies the rules only when both checks pass. Each outcome,
 * including rejection, comes back as an ActionResult.
 */
package ambience.repository.actions

import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.panel.Panel.Item
import ambience.repository.*
import ambience.repository.PanelExtras.*
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.actions.ActionHelper.*

import com.alvator.arch.Path
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task

object AccessControlFolder extends com.alvator.arch.LoggingHelper2:

  def panel(path: Path): Panel =
    val setup = AccessRightsSetup(path.toString)
    Panel(
      List(Item(AccessRights, "acl", "Access Rights", setup.asJson))
    )

  /**
   * Decoding failures are logged with the compact JSON and answered with a generic error, so they
   * never reach auditRun.
   */
  def apply(user: User, json: Json): Task[ActionResult] =
    json.as[AccessRightsChange] match
      case Right(setup) =>
        auditRun(user, setup)
      case Left(err) =>
        log.warn(s"Can't process ${json.noSpaces}: $err")
        Task.now(ActionResult("error", "Invalid request"))

  /**
   * The audit is recorded only after run completes, using its reply, which is then returned
   * unchanged.
   */
  def auditRun(user: User, info: AccessRightsChange): Task[ActionResult] =
    for reply <- run(user, info)
    yield
      audit(
        user,
        buildAction(
          reply,
          info.path,
          "access-control-folder",
          Some(info.asJson)
        )
      )
      reply

  def run(user: User, setup: AccessRightsChange): Task[ActionResult] =
    // A mismatch between setup.path and acl.path is rejected before any permission check.
    if setup.path != setup.acl.path then
      Task.now(ActionResult("error", "Invalid path in request"))
    else if setup.path != setup.acl.definedAt then
      Task.now(ActionResult("info", "No change", close = true))
    else
      val path = Path(setup.path)
      for
        checker <- Task.now(AccessChecker(user))
        writable <- checker.canWrite(path)
        // With no explicit rules the folder falls back to its parent's permissions
        canStillWrite <-
          if setup.acl.rules.isEmpty then checker.canWrite(path.parent)
          else Task.apply(checker.canWrite(metadata(setup.acl.rules)))
        reply <- logic(writable, canStillWrite, path, setup)
      yield reply

  def logic(
    writable: Boolean,
    canStillWrite: Boolean,
    path: Path,
    setup: AccessRightsChange
  ): Task[ActionResult] =
    // canStillWrite is tested first, so when both flags are false the irreversible-change error
    // wins over "not writable".
    if canStillWrite then
      if writable then
        setACL(path, setup.acl.rules)
          .map(_ => ActionResult("info", "ACL updated", close = true))
      else Task.now(ActionResult("error", "Folder is not writable"))
    else
      Task.now(
        ActionResult(
          "error",
          "Change disallowed as it would be irreversible. (Write permissions removed)"
        )
      )
  end logic

  /**
   * Keeps only each entry's by and write fields.
   */
  def metadata(values: List[Access]): Metadata.ACL =
    Metadata.ACL(values.map(a => Metadata.Access(a.by, a.write)))
end AccessControlFolder
