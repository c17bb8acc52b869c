/*
 * Imports pages into one fixed group. A zip is unpacked, any entry that is itself a zip is
 * unpacked one level further, and each resulting byte array goes through the inherited
 * handleUpload. Content may arrive in a single-version or a grouped shape. handleRequest forces
 * the group, refuses pages already held by another group, and otherwise saves a new version and
 * audits the outcome.
 */
package ambience.cms.management.pages

import ambience.cms.Lenses._
import ambience.cms.Collections
import ambience.cms.management.pages.PageUploadHandler._
import ambience.cms.management.{CMSUploadHandler, ZipHelper}
import ambience.framework.SafeUploadHandler._
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage.{Error => E, Info => I}
import com.alvator.codex.CodexCollection
import io.circe._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

class PageUploadHandler(manager: PagesManager, groupId: String) extends CMSUploadHandler("pages") {

  val cltnT: Task[CodexCollection] = Collections.templatesT

  override def handleUploadZip(user: User, bytes: Array[Byte], overwrite: Boolean): Task[List[Result]] = {
    // Entries are handled one after another, in order, and the results are collected into one
    // list. A zip nested more than one level deep is passed on as plain bytes.
    Observable
      .fromIterable(
        unzip(bytes)
          .flatMap(b => if (ZipHelper.isZipByteArray(b)) unzip(b) else List(b))
      )
      .flatMap(b => Observable.fromTask(handleUpload(user, b, None, overwrite)))
      .toListL
  }

  // Falls back to the grouped format holding all page versions when the single-version format does not decode
  override def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] = json.as[PageStructure] match {
    case Left(_)    => json.as[PageStructure2].left.map(decodingFailed("pages", _)).map(dus => ExtractedInfo(BsonString(dus._id), dus.name))
    case Right(dus) => Right(ExtractedInfo(BsonString(dus._id), dus.name))
  }

  override def handleRequest(request: Request): Task[Result] = {
    val req2 = updateGroup(updateName(request))

    // A page with no recorded group, or already in this group, gets a new version. For example, a
    // page recorded under another group is rejected, and the message carries the uploaded version,
    // or 0 when the upload has none.
    manager.getPageGroup(req2.user, req2.name).flatMap { grpIdOpt =>
      if (!grpIdOpt.isEmpty && !grpIdOpt.contains(groupId)) {
        val version = ContentVersion.getOption(req2.incomingJson).getOrElse(0)
        val res = Result(req2.name, E(s"Upload Failed. Page ${req2.name} v$version already exists in another group"))
        audit(request, res).as(res)
      } else {
        manager.saveNewVersion(req2.user, req2.incomingJson).flatMap {
          // A failed save is returned without an audit entry.
          case Left(lm) => Task(Result(req2.name, lm))
          case Right(json) =>
            val version = ContentVersion.getOption(json).getOrElse(0)
            val res = Result(req2.name, I(s"Upload ${req2.name} v$version added successfully"))
            audit(request, res).as(res)
        }
      }
    }
  }

  /**
   * A missing pageVersions field yields an empty list.
   */
  override def getVersions(json: Json): List[Json] = PageVersions.getOption(json).getOrElse(Vector.empty).toList

  /**
   * Replaces the group field with this handler's groupId, whatever group the upload carried.
   */
  protected[management] def updateGroup(request: Request): Request = {
    request.copy(incomingJson = Group.modify(_ => groupId)(request.incomingJson))
  }
}

object PageUploadHandler {
  case class PageStructure2(_id: String, name: String, group: String, pageVersions: Vector[PageStructure])
  case class PageStructure(_id: String, uniqueKey: String, name: String, version: Int, urlPageName: String, template: String, group: String, owner: String)
}
