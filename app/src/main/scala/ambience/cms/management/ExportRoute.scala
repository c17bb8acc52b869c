/*
 * Builds a zip export of one CMS group. The zip holds the group document, every page in the group,
 * the templates those pages name, and each stored resource their items reference, written as its
 * JSON document plus its raw content. exportRoute wraps exportGroup for HTTP: a Left becomes a bad
 * request, and a Right becomes a zip attachment named after the group. The pages are loaded first
 * because both the template names and the resource references are collected from them. The entry
 * names below give the layout the import reads back.
 */
package ambience
package cms
package management

import api.BinaryStore.{ ContentId, LocationId }
import gravity.GravityHelper.seg1
import module.UserDB.User
import management.resources.BinaryStoreHelper
import management.resources.ResourcesManager.StoreCategoryName
import com.alvator.arch.{ DataBytes, MimeTypes }
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.ContentDisposition
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.parse
import monix.eval.Task

import java.nio.charset.StandardCharsets.UTF_8

object ExportRoute {
  // Entries of an export zip; pages, templates and resources are named by their _id.
  val GroupEntry    = "group.json"
  val PagesDir      = "pages/"
  val TemplatesDir  = "templates/"
  val ResourcesDir  = "resources/"
  val ContentSuffix = ".content"

  /**
   * Every resource reference ("jsonOptions" holding store, category and name) anywhere in the
   * json, e.g. in page and template items.
   */
  def referencedResources(json: Json): List[StoreCategoryName] =
    // Walks arrays and objects recursively, and scalars give Nil. A "jsonOptions" value that
    // decodes as store, category and name yields one reference, and it is still searched further,
    // so references nested inside it are found too.
    json.asArray.map(_.toList.flatMap(referencedResources))
      .orElse(json.asObject.map(_.toList.flatMap {
        case ("jsonOptions", v) => v.as[StoreCategoryName].toOption.toList ++ referencedResources(v)
        case (_, v)             => referencedResources(v)
      }))
      .getOrElse(Nil)

  def jsonItem(name: String, json: Json): ZipItem = ZipItem(name, json.spaces2.getBytes(UTF_8))
}

/**
 * data-export/<group id>: the group with its pages, the templates they use and the resources
 * they reference, as one zip that data-import reads back.
 */
trait ExportRoute { this: CMSManagementModule =>
  import ExportRoute._

  def exportRoute(user: User): Handler = seg1 { groupId => _ =>
    exportGroup(user, GroupId(groupId.value)).map {
      case Left(msg) => BadRequestResponse(msg)
      case Right((name, bytes)) =>
        val headers = Headers(Header.ContentType(MimeTypes.ZIP.value), ContentDisposition.attachment(s"$name.zip"))
        GravityResponse(headers = headers, body = DataBytes(bytes))
    }
  }

  def exportGroup(user: User, groupId: GroupId): Task[Either[String, (String, Array[Byte])]] =
    groupsManager.getById(user, groupId).flatMap {
      case None => Task.now(Left(s"Group not found with id=${groupId.value}"))
      case Some(group) =>
        for {
          pages     <- pagesManager.getByGroup(user, groupId)
          // Template names come only from the pages. Empty names are dropped and the set removes
          // duplicates, so with no names the template lookup is skipped entirely.
          names      = pages.flatMap(Lenses.Template.getOption).filter(_.nonEmpty).toSet
          templates <- if (names.isEmpty) Task.now(Nil) else templatesManager.getByNames(user, names)
          // A resource referenced by several pages or templates is exported only once, because
          // distinct removes repeats before the lookups.
          resources <- exportResources((pages ++ templates).flatMap(referencedResources).distinct)
        } yield {
          val items =
            // The group entry comes first, then pages and templates as "<dir><_id>.json". A
            // document without an _id ends up named just ".json" inside its directory.
            jsonItem(GroupEntry, group) ::
              pages.map(p => jsonItem(s"$PagesDir${Lenses._Id.getOption(p).getOrElse("")}.json", p)) ++
              templates.map(t => jsonItem(s"$TemplatesDir${Lenses._Id.getOption(t).getOrElse("")}.json", t)) ++
              resources
          // The zip's base name is the group's name, or "group" when the group has no name.
          ZipHelper.resourcesToZippedByteArray(items).map(Lenses.Name.getOption(group).getOrElse("group") -> _)
        }
    }

  /**
   * Each stored resource as its document and its content; references to missing resources are
   * left out.
   */
  def exportResources(scns: List[StoreCategoryName]): Task[List[ZipItem]] =
    // Builds one Task per reference and flattens the results. A missing document, a missing
    // contentId or missing bytes each contribute no entries instead of failing the export.
    Task.sequence(scns.map { scn =>
      resourcesManager.getByStoreCategoryName(scn.store, scn.category, scn.name).flatMap {
        case None      => Task.now(Nil)
        case Some(doc) =>
          // Document text that circe can't parse becomes Json.Null, which has no _id or contentId,
          // so the next match drops it.
          val json = parse(doc.toJson()).getOrElse(Json.Null)
          val id   = Lenses._Id.getOption(json).getOrElse("")
          Lenses.ContentId.getOption(json) match {
            case None      => Task.now(Nil)
            case Some(cid) =>
              BinaryStoreHelper.getBytes(LocationId(scn.store), ContentId(cid)).map {
                case Some(bytes) => List(jsonItem(s"$ResourcesDir$id.json", json), ZipItem(s"$ResourcesDir$id$ContentSuffix", bytes))
                case None        => Nil
              }
          }
      }
    }).map(_.flatten)
}
