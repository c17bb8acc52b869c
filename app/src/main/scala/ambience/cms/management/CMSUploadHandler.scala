/*
 * Base for CMS upload endpoints identified by id: the form handlers read the uploaded file and an
 * overwrite flag, pass the file bytes to handleUpload or handleUploadZip, and turn the returned
 * Result into a response. handleUpload validates the JSON and resolves a name. It then sends
 * either one Request or one Request per element returned by getVersions. Both single and zip
 * responses count a message as an error unless it is None, Info, or a list with no Error entry.
 */
package ambience.cms.management

import ambience.cms.Lenses
import ambience.framework.SafeUploadHandler
import ambience.framework.SafeUploadHandler._
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.Component
import com.alvator.arch.LogMessage
import com.alvator.gravity.Gravity.{ Request => _, _ }
import com.alvator.gravity.GravityResponse
import io.circe.Json
import monix.eval.Task

abstract class CMSUploadHandler(id: String) extends SafeUploadHandler {

  /**
   * Subclasses extract per-version JSON documents from an upload; an empty list makes handleUpload
   * treat the upload as a single document.
   */
  def getVersions(json: Json): List[Json]

  lazy val component: Component = Component("cms", id)

  override def postUpload(user: User): Handler = request => {
    request.formParameter("name") map { name =>
      // Only the exact string "true" enables overwriting; a missing parameter or any other value
      // means false.
      val overwrite = request.formParameter("overwrite").getOrElse("false") == "true"
      for {
        _ <- log.infoT(s"upload by ${user.name} parameters: name=$name, overwrite=$overwrite")
        result <- request.formItems.get("file") match {
          case Some(FileUploadItem(_, _, _, data, _)) => for {
            result <- handleUpload(user, data.bytes, Some(name), overwrite)
          } yield buildResponse(result)
          // A missing file item, or one that does not match FileUploadItem, gives a bad-request
          // response instead of failing the Task.
          case _ => BadRequestResponseT("Can't read file")
        }
      } yield result

    } getOrElse BadRequestResponseT("Missing form item 'name'")
  }

  override def postUploadZip(user: User): Handler = request => {
    val overwrite = request.formParameter("overwrite").getOrElse("false") == "true"
    for {
      _ <- log.infoT(s"upload-zip by ${user.name} parameters: overwrite=$overwrite")
      result <- request.formItems.get("file") match {
        case Some(FileUploadItem(_, _, _, data, _)) => for {
          results <- handleUploadZip(user, data.bytes, overwrite)
        } yield buildZipResponse(results)
        case _ => BadRequestResponseT("Can't read file")
      }
    } yield result
  }

  override def handleUpload(user: User, json: Json, optName: Option[String], overwrite: Boolean): Task[Result] = {
    val versions = getVersions(json)
    isValidContent(json) match {
      case Right(info) =>
        // An empty name counts as absent, so the name from the validated content is used; e.g.
        // name="" with content name "home" resolves to "home".
        val name = optName.filter(_.nonEmpty).getOrElse(info.name)
        if (name.isEmpty)
          Task.now(Result("", LogMessage.Error(s"Empty name not allowed")))
        else if (versions.isEmpty)
          handleRequest(Request(user, json, info._id, name, overwrite))
        else
          // Every version request keeps the _id and name taken from the outer document, not from
          // the version itself.
          handleRequests(versions, Request(user, json, info._id, name, overwrite))
      // A failed validation already carries a ready Task[Result], which is returned unchanged.
      case Left(result) => result
    }
  }

  // One request per version; the results are grouped by name and the first group is returned
  def handleRequests(versions: List[Json], request: Request): Task[Result] = {
    // The per-version requests differ only in incomingJson.
    val reqs: List[Request] = versions.map(j => request.copy(incomingJson = j))
    for {
      reqs <- Task.sequence(reqs.map(r =>
        handleRequest(r)
      ))
    } yield {
      (for {
        (n, ls) <- reqs.groupBy(_.name)
      } yield Result(n, LogMessage.LogMessageList(ls.map(_.msg)))).toList.headOption match {
        case Some(res: Result) => res
        // Reached only if no results came back; handleUpload calls this method only with a
        // non-empty versions list.
        case None => Result(request.name, LogMessage.Error("No Requests found"))
      }
    }
  }

  override def buildResponse(result: Result): GravityResponse = {
    result.msg match {
      case LogMessage.None      => GravityResponse.text(s"Upload completed")
      case LogMessage.Info(msg) => GravityResponse.text(msg)
      case list: LogMessage.LogMessageList =>
        val collected = list.logs.collect { case error: LogMessage.Error => error }
        // A message list counts as success unless at least one entry is an Error; entries of any
        // other kind still give a text response.
        if (collected.isEmpty) GravityResponse.text(list.msg) else BadRequestResponse(list.msg)
      case _ => BadRequestResponse(result.msg.msg)
    }
  }

  override def buildZipResponse(result: List[Result]): GravityResponse = {
    GravityResponse.json(Json.fromValues(result.map(r => buildResultJson(r))))
  }

  def buildResultJson(result: Result): Json = {
    val msg = if (result.msg == LogMessage.None) s"Upload completed" else result.msg.msg
    val error = result.msg match {
      case LogMessage.None => false
      case _: LogMessage.Info => false
      // Same classification as buildResponse, so a zip entry reports error true exactly where a
      // single upload would get a bad-request response.
      case lm: LogMessage.LogMessageList => !lm.logs.collect { case error: LogMessage.Error => error }.isEmpty
      case _ => true
    }
    Json.obj(
      "file" -> Json.fromString(result.name),
      "msg" -> Json.fromString(msg),
      "error" -> Json.fromBoolean(error)
    )
  }

  override def audit(request: Request, result: Result): Task[Unit] = {
    SafeUploadHandler.audit(component)(request, result)
  }

  def updateName(request: Request): Request = {
    // Replaces the name field inside the incoming JSON with the resolved request name and leaves
    // the rest of the document as it was.
    val json = Lenses.Name.modify(_ => request.name)(request.incomingJson)
    request.copy(incomingJson = json)
  }
}
