/*
 * Workgroup upload hooks for the SafeUploadHandler framework: decode uploaded JSON into an id and
 * name, then settle clashes with stored workgroups. With overwrite set, a name clash deletes the
 * holder of that name and then replaces the document with the requested id; without it, each clash
 * returns an error Result and leaves the collection untouched.
 */
package ambience.workgroups

import ambience.framework.SafeUploadHandler
import ambience.framework.SafeUploadHandler._
import ambience.workgroups.UploadHandler.WorkgroupInfo
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.CodexCollection
import com.alvator.codex.CodexFilter.Eq
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object MySafeUploadHandler extends SafeUploadHandler {
  /**
   * Lazy, so the module lookup runs on first use rather than when the object initialises.
   */
  lazy val cltnT: Task[CodexCollection] = Elixir.get[WorkgroupsModule].workgroupsManager.cltnT

  // Decodes the uploaded JSON as a workgroup and extracts its id and name
  override def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
    json.as[WorkgroupInfo]
      .left.map(err => decodingFailed("workgroups", err))
      .map(dus => ExtractedInfo(BsonString(dus._id), dus.name))

  override def idAndNameExistIndependently(nameMatch: IdNameOwner, request: Request): Task[Result] = {
    if (request.overwrite){
      for {
        // The name is optional; with none, deletion is skipped and only the id replacement runs.
        _ <- nameMatch.name map deleteName getOrElse Task.unit
        result <- idExistsWithDifferentName(request)
      } yield result
    } else Task.now {
      Result(request.name, LogMessage.Error("Name already used (tick Overwrite to replace)"))
    }
  }

  override def idExistsWithDifferentName(request: Request): Task[Result] = {
    if (request.overwrite) {
      val filter = Eq("_id", request.id)
      for {
        _ <- log.infoT("action = replace")
        cltn <- cltnT
        // The document goes through interceptStore before replacing whatever is stored under
        // request.id.
        updateResult <- cltn.replaceOneT(filter, interceptStore(request.newDocument))
      } yield {
        Result(request.name, LogMessage.Info("Upload replaced successfully"), Some(request.id))
      }
    } else Task.now {
      Result(request.name, LogMessage.Error("Id already used (tick Overwrite to replace)"))
    }
  }
}
