/*
 * Runs a git pull in the background and streams its progress lines to the caller as UTF-8 bytes.
 * apply hands one PublishLogger both to the response body and to run, which resolves the
 * repository and a branch or tag and calls pull with that logger. When the task ends, the
 * publisher is closed, the outcome is audited, and a pull-complete event is posted only on
 * success.
 */
package ambience.gitdeploy

import java.time.ZoneId
import ambience.framework.EventBus
import ambience.gitdeploy.GitPullCommandProcessor.pull
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.{Action, AuditMessage}
import com.alvator.api.AuditAPI.Component
import com.alvator.arch.{DataBytes, Elixir}
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.GravityResponse
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object StreamedPullLogic extends LoggingHelper2 {

  implicit val scheduler: Scheduler = Scheduler.global

  val component: Component = Component("git-deploy", "streamed-pull")

  def apply(user: User, gpr: GitPullRequest): GravityResponse = {
    val zoneId = ZoneId.of(gpr.zoneId)
    val publisher = new PublishLogger(zoneId)
    // Lines that run writes to the publisher reach the response body through this observable.
    val source = Observable.fromReactivePublisher(publisher).map(_.getBytes("UTF-8"))
    log.info(s"Preparing pull for ${user.name} with $gpr")
    // Run in the background
    run(gpr, publisher).onErrorHandle { e =>
      publisher.err(s"Pull failed: ${e.getMessage}")
      false
    }.executeAsync.runToFuture.map { ok =>
      publisher.close()
      val action = Action(ok, "all", "pull")
      val msg = AuditMessage(user.name, component, action)
      Elixir.get[AuditAPI.AuditAppender].append(msg)
      if(ok) notifyEventBus()
    }
    val bytes = DataBytes(source)
    GravityResponse(body = bytes)
  }

  def notifyEventBus(): Unit = {
    Elixir.get[EventBus].addEvent("git-deploy/pull-complete", Document())
  }

  def run(request: GitPullRequest, logger: PublishLogger): Task[Boolean] = Task {
    logger.out("Started")
    val exists = Repositories.ChoiceMap.get(request.repository) match {
      case Some(repo) =>
        // A branch wins over a tag when both are set; for example, branch Some("main") with tag
        // Some("v1") pulls main.
        val optSource = request.branch.map(GitLogic.Branch) orElse request.tag.map(GitLogic.Tag)
        optSource match {
          case Some(source) =>
            val errorCode = pull(repo, source)(logger)
            log.info(s"Completed with $errorCode")
            errorCode == 0
          case _ =>
            logger.err("No branch or tag specified")
            false
        }
      case _ =>
        logger.err("Repository not found")
        false
    }
    exists
  }

}
