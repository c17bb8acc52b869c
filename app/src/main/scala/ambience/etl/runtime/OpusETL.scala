package ambience
   package etl
   package runtime

import ambience.api.{Jobs => apiJobs}
import apiJobs.RunRequest
import ambience.framework.{EventBus => eventBus}
import ambience.gravity.{GravityHelper => GravityHelper}
import ambience.module.{UserDB => UserDB2}
import UserDB2.User
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.{AsyncResponseHelper, Gravity, GravityResponse, GravityRoute}
import Gravity.{Handler, POST}
import io.circe.generic.auto._
import monix.eval.Task

import org.mongodb.scala.Document
import org.mongodb.scala.bson.BsonString

object OpusETL extends LoggingHelper2 {

  def authRoutes(user: User): List[GravityRoute] = List(
    GravityRoute.pathPrefix(POST, "etl-run"

      , postETLRun(user)

    )
  , GravityRoute.pathPrefix(POST, "etl-cancel/*", postETLCancel(user))
  )

  def postETLRun(user: User): Handler = request =>
    GravityHelper.jsonT(request).flatMap {
        case Some(json) => {
          json.as[RunRequest] match {
            case Right(rr) => doRun(user, rr)
            // Logs the raw JSON and the decoder error, while the client sees only a generic
            // message.
            case Left(err) =>
              log.warn(s"Error parsing RunRequest: $json: $err")
              Gravity.BadRequestResponseT("Can't parse entity")
          }
        }
        case None    =>
          Gravity.BadRequestResponseT("Can't parse json")
    }

  def doRun(user: User, runRequest: RunRequest): Task[GravityResponse] =
    // Job exceptions become 400 text responses, using the exception's string form when getMessage
    // is null.
    RunDesignerJob2(user, runRequest).onErrorRecover { case ex: Exception =>
      log.error(s"RunDesigner error: $ex", ex)
      Helpers.TextResponse(Gravity.Status.BadRequest, Option(ex.getMessage).getOrElse(String.valueOf(ex)))
    }

  def postETLCancel(user: User): Handler = GravityHelper.seg1 { jobId => _ =>
    AsyncResponseHelper.cancel(AsyncResponseHelper.Id(jobId.value))
    val bus = Elixir.get[eventBus]
    bus.addEvent("etl-job/cancel", Document("jobId" -> BsonString(jobId.value)))
    Gravity.OkResponseT()
  }
}
