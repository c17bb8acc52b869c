/*
 * Runs a git push in the background and streams its progress as UTF-8 bytes in the returned
 * response. apply builds the response from the PublishLogger's stream, then starts run, which
 * resolves the repository and passes the user, branch, message and tag to push. Once the task
 * ends, the publisher is closed and the outcome is audited, and no event is posted.
 */
package ambience.gitdeploy

import ambience.gitdeploy.GitPushCommandProcessor.push
import ambience.module.UserDB
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.{Action, AuditMessage, Component}
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.{DataBytes, Elixir}
import com.alvator.gravity.GravityResponse
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable

import java.time.ZoneId

object StreamedPushLogic extends LoggingHelper2 {

  implicit val scheduler: Scheduler = Scheduler.global

  val component: Component = Component("git-deploy", "streamed-push")

  def apply(user: UserDB.User, gpr: GitPushRequest): GravityResponse = {
    val zoneId = ZoneId.of(gpr.zoneId)
    val publisher = new PublishLogger(zoneId)
    val source = Observable.fromReactivePublisher(publisher).map(_.getBytes("UTF-8"))
    log.info(s"Preparing push for ${user.name} with $gpr")
    val bytes = DataBytes(source)
    val ret = GravityResponse(body = bytes)
    // A failure is only logged, not written to the stream, and becomes false so the publisher
    // still gets closed and audited.
    run(user, gpr, publisher).onErrorHandle { e =>
      log.info(s"Push failed with $e")
      false
    }.executeAsync.runToFuture.map { ok =>
      log.info(s"Push finished ok=$ok")
      publisher.close()
      val action = Action(ok, "all", "push")
      val msg = AuditMessage(user.name, component, action)
      Elixir.get[AuditAPI.AuditAppender].append(msg)
    }
    ret
  }

  def run(user: UserDB.User, request: GitPushRequest, logger: PublishLogger): Task[Boolean] = Task {
    logger.out("Started")
    Repositories.ChoiceMap.get(request.repository) match {
      case Some(repo) =>
        val errorCode = push(Some(user), repo, request.branch, request.message, request.tag)(logger)
        log.info(s"Completed with $errorCode")
        // Exit code 0 is success, and any other code is reported as false.
        errorCode == 0
      case _ =>
        logger.err("Repository not found")
        false
    }
  }

}
