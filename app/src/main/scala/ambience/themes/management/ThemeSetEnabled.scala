/*
 * Handles a JSON request that sets the "enabled" flag on a list of Theme documents. The body is
 * decoded into Request, and a query finds which listed ids are not yet in the requested state.
 * Those documents are updated with the new flag and with lastModified and lastModifiedBy. One bulk
 * audit entry then records the ids that matched. A body that fails to decode gets a bad-request
 * response; otherwise the handler answers OK once its tasks complete.
 */
package ambience.themes.management

import ambience.gravity.GravityHelper
import ambience.module.UserDB
import ambience.themes.management.ThemesModule.AuditComponent
import com.alvator.api.AuditAPI
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.bson.BsonETL._
import com.alvator.codex.CodexCollection
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter
import com.alvator.codex.CodexUpdate
import com.alvator.gravity.Gravity
import com.alvator.gravity.GravityRequest
import com.alvator.gravity.GravityResponse
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.BsonString

object ThemeSetEnabled extends LoggingHelper2 {
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]
  /**
   * memoize makes the collection lookup run once, and every later request reuses the result.
   */
  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("Theme").memoize

  final case class Request(
      ids: List[String],
      enabled: Boolean
  )

  def apply(user: UserDB.User): GravityRequest => Task[GravityResponse] =
    GravityHelper.withJsonBody(json => _ => {
      json.as[Request] match {
        case Right(request) =>
          apply(user, request)

        case Left(th) =>
          log.error(s"Can't decode ${json.noSpaces}")
          // The decode error is not logged; only the raw JSON is.
          Gravity.BadRequestResponseT
      }
    })

  def getFilter(
      user: UserDB.User,
      req: Request
  ): CodexFilter = {
    val withId: Option[CodexFilter] = Some {
      CodexFilter.In(
        "_id",
        req.ids.map(BsonString(_)).toSet
      )
    }

    // only match themes not already in the requested state
    val enabled: Option[CodexFilter] = Some {
      CodexFilter.Eq(
        "enabled",
        if (req.enabled) BsonBoolean(false) else BsonBoolean(true)
      )
    }

    CodexFilter.And(
      Seq(withId, enabled).flatten: _*
    )

  }

  def getUpdate(
      user: UserDB.User,
      req: Request
  ): CodexUpdate = {
    val setEnabled =
      CodexUpdate.Set(
        "enabled",
        BsonBoolean(req.enabled)
      )

    val setLastModified =
      CodexUpdate.CurrentTimestamp("lastModified")

    val setLastModifiedBy =
      CodexUpdate.Set("lastModifiedBy", BsonString(user.name))

    CodexUpdate.Combine(setEnabled, setLastModified, setLastModifiedBy)
  }

  def queryThoseToChange(user: UserDB.User, req: Request): Task[Request] = {
    val filter = getFilter(user, req)
    cltnT.flatMap { cltn =>
      cltn.findO(filter).toListL
        .map(docs => docs.flatMap(doc => getString(doc, "_id").map(_.getValue())))
        .map(ids => req.copy(ids = ids))
    }
  }

  def apply(user: UserDB.User, req: Request): Task[GravityResponse] = {
    val filter = getFilter(user, req)
    for {
      cltn <- cltnT

      // request2 keeps only the ids the filter matched, and these decide whether the update runs
      // and what is audited.
      request2 <- queryThoseToChange(user, req)
      _ <-
        if (request2.ids.nonEmpty) cltn.updateManyT(filter, getUpdate(user, request2))
        else Task.unit

      _ <- audit(user, request2)
    } yield Gravity.OkResponse
  }

  def audit(user: UserDB.User, req: Request): Task[Unit] =
    // An empty id list writes no audit record.
    if (req.ids.nonEmpty)
      Task {
        val action = AuditAPI.Success.bulk(req.ids, "SetEnabled", Some(req.enabled.toString))
        val msg = AuditAPI.AuditMessage(user.name, AuditComponent, action)
        Elixir.get[AuditAPI.AuditAppender].append(msg)
      }
    else
      Task.unit

}
