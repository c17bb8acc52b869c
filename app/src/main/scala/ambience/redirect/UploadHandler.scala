/*
 * Plugs redirect records into the SafeUploadHandler hooks. Uploaded JSON is decoded into an id and
 * url, stored documents sharing that id or url are reported as conflicts, and deletion matches on
 * url. Each database hook runs through the memoized collection task, so the expiry index exists
 * before any query.
 */
package ambience
package redirect

import com.alvator.api.AuditAPI.Component
import com.alvator.arch.Elixir._
import com.alvator.codex._
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

import framework.SafeUploadHandler
import framework.SafeUploadHandler._
import RedirectModule._

object UploadHandler extends SafeUploadHandler {

  /**
   * Only the fields read when building conflict entries are fetched.
   */
  val KeepIdURLAndOwner: CodexFindOptions =
    CodexFindOptions.projections(CodexFindOptions.Retain("_id", "url", "owner"))

  // The collection is shared, and its expiry index is created once before first use
  val cltnT: Task[CodexCollection] =
    (for {
      c <- get[CodexDB].getCodexCollection("Redirects")
      _ <- c.createIndexT(CodexIndex.ExpireAt("expireAt"))
    } yield c).memoize

  lazy val component = Component("datasets", "main")

  /**
   * A decoding error becomes a Left holding the failure result, while success wraps the id as a
   * BsonString beside the url.
   */
  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] = {
    json.as[RedirectUploadStructure].left.map {
        err => decodingFailed("redirect", err)
    } map {
      dus => ExtractedInfo(BsonString(dus._id), dus.url)
    }
  }

  override def audit(request: Request, result: Result): Task[Unit] =
    SafeUploadHandler.audit(component, request, result)

  override def deleteName(name: String): Task[Unit] =
    // Removes at most one document whose url equals the name.
    cltnT.flatMap(_.deleteOneT(CodexFilter.Eq("url", BsonString(name))).map(_ => ()))

  override def buildConflictInfo(request: Request): Task[ConflictInfo] = {
    val filter = CodexFilter.Or(
      CodexFilter.Eq("_id", request.id),
      CodexFilter.Eq("url", BsonString(request.name))
    )

    // A document missing its url gives a None name, and one missing its owner gives an empty
    // owner.
    cltnT.flatMap(_.findO(filter, KeepIdURLAndOwner).toListL).map { docs =>
      val conflicts = for (doc <- docs) yield {
        val name = doc.get[BsonString]("url").map(_.getValue)
        val owner = doc.get[BsonString]("owner").map(_.getValue).getOrElse("")
        IdNameOwner(doc("_id"), name, owner)
      }
      ConflictInfo(request, conflicts)
    }
  }
}
