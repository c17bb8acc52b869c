/*
 * Imports an export zip as new documents. runImport first splits the zip into an ImportStructure
 * and the resource contents keyed by resource id, then reads the names and unique keys already
 * present in the four collections. Resources are renamed and saved first, because the old-to-new
 * store/category/name map they produce is needed to rewrite item references before the group,
 * templates and pages are updated and saved. A failure at any step becomes a Left message. On
 * success the answer holds the new group id, its name and counts of what was added.
 */
package ambience
package cms
package management

import `import`.{ ImportStructure, NameManager, NewIdManager, ResourceInfo }
import `import`.Util.ensureUnique
import management.resources.ResourcesManager.StoreCategoryName
import module.UserDB.User
import com.alvator.arch.Path
import framework.DocumentManager2
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/**
 * Reads an export zip and adds its group, pages, templates and resources as new documents: every
 * id is new, names that exist already get a " (n)" suffix, and references follow the renames.
 */
trait ImportRunner { this: CMSManagementModule =>
  import ExportRoute._

  def runImport(user: User, bytes: Array[Byte]): Task[Either[String, Json]] =
    // A zip that can't be read, or that lacks group.json, stops here before any database read.
    ZipHelper.zipToResources(bytes).flatMap(readStructure) match {
      case Left(msg) => Task.now(Left(msg))
      case Right((structure, contents)) =>
        for {
          groupNames    <- names(groupsManager.cltn, "name")
          pageNames     <- names(pagesManager.cltn, "name")
          templateNames <- names(templatesManager.cltn, "name")
          resourceKeys  <- names(resourcesManager.cltn, resourcesManager.uniqueKey)
          idManager      = NewIdManager(structure)
          nameManager    = NameManager(structure, groupNames, pageNames, templateNames)
          // The same idManager gives resources their new ids here and gives pages and templates
          // theirs in updateStructure.
          infos          = resourceInfos(structure, contents, idManager, resourceKeys)
          saved         <- saveResources(user, infos)
          result        <- saved match {
                             case Left(msg) => Task.now(Left(msg))
                             case Right(list) =>
                               // Keys are the resources' original store/category/name and values
                               // their possibly renamed ones; updateItem uses this map to repoint
                               // item references.
                               val scnMap = list.map(i => i.oldScn -> i.newScn).toMap
                               // The "resources" count is the number saved. It can be lower than
                               // structure.resources when some resources lack an _id, a content
                               // entry or a store.
                               saveStructure(user, updateStructure(structure, idManager, nameManager, scnMap)).map(_.map { _ =>
                                 Json.obj(
                                   "groupId"   -> Json.fromString(idManager.groupId),
                                   "name"      -> Json.fromString(nameManager.groupName),
                                   "pages"     -> Json.fromInt(structure.pages.size),
                                   "templates" -> Json.fromInt(structure.templates.size),
                                   "resources" -> Json.fromInt(list.size))
                               })
                           }
        } yield result
    }

  /**
   * The structure and the resource contents by resource id; the zip must hold a group.
   */
  def readStructure(items: List[ZipItem]): Either[String, (ImportStructure, Map[String, ZipItem])] = {
    // Parses every entry under dir that ends in ".json" as UTF-8, so ".content" entries are not
    // included. The fold keeps the first parse error, prefixed with the entry name; otherwise it
    // returns the documents in zip order.
    def jsons(dir: String): Either[String, Vector[Json]] =
      items.filter(i => i.name.startsWith(dir) && i.name.endsWith(".json")).toVector
        .map(i => parse(new String(i.bytes, "UTF-8")).left.map(e => s"${i.name}: ${e.getMessage}"))
        .foldLeft[Either[String, Vector[Json]]](Right(Vector.empty)) { (acc, j) => acc.flatMap(v => j.map(v :+ _)) }

    for {
      // A zip without group.json is rejected as not being a CMS export.
      groupItem <- items.find(_.name == GroupEntry).toRight(s"Not a CMS export: no $GroupEntry")
      group     <- parse(new String(groupItem.bytes, "UTF-8")).left.map(_.getMessage)
      pages     <- jsons(PagesDir)
      templates <- jsons(TemplatesDir)
      resources <- jsons(ResourcesDir)
    } yield {
      // Content entries are keyed by the text between "resources/" and ".content", so
      // "resources/abc.content" becomes "abc". This matches the _id used in "resources/abc.json".
      val contents = items.collect {
        case i if i.name.startsWith(ResourcesDir) && i.name.endsWith(ContentSuffix) =>
          i.name.stripPrefix(ResourcesDir).stripSuffix(ContentSuffix) -> i
      }.toMap
      (ImportStructure(group, pages, templates, resources), contents)
    }
  }

  /**
   * Returns the distinct string values of the field over documents where the field exists; values
   * that aren't strings are skipped.
   */
  def names(cltn: com.alvator.mongodb.RichMongoCollection, field: String): Task[List[String]] =
    cltn.findO(DocumentManager2.exists(field)).toListL
      .map(_.flatMap(_.get[BsonString](field).map(_.getValue)).distinct)

  /**
   * One entry per resource with content; a store, category and name already taken gets a free
   * name, e.g. "logo (1).png".
   */
  def resourceInfos(structure: ImportStructure, contents: Map[String, ZipItem], ids: NewIdManager,
                    existingKeys: List[String]): List[ResourceInfo] = {
    // Grows as each resource is handled, so two resources in the same zip with the same
    // store/category/name get different new names.
    var assigned = List.empty[StoreCategoryName]
    structure.resources.toList.flatMap { json =>
      for {
        // A resource is skipped when it has no _id, no content entry under that id, or no store.
        id      <- Lenses._Id.getOption(json)
        content <- contents.get(id)
        store   <- Lenses.Store.getOption(json)
      } yield {
        val oldScn = StoreCategoryName(store, Lenses.Category.getOption(json).getOrElse(""), Lenses.Name.getOption(json).getOrElse(""))
        // Adds " (k)" before the extension, keeping store and category. For example, "logo.png"
        // with k = 1 gives "logo (1).png", and "logo" gives "logo (1)".
        val rename = (scn: StoreCategoryName, k: Int) => {
          val p = Path(scn.name)
          scn.copy(name = p.extension.fold(s"${scn.name} ($k)")(e => s"${p.withoutExtension.name} ($k).$e"))
        }
        // The taken names are the existing keys converted to store/category/name plus the names
        // already assigned in this import. If ensureUnique gives None, the original name is kept.
        val newScn = ensureUnique(existingKeys.map(keyToScn(oldScn)) ++ assigned, rename)(oldScn).getOrElse(oldScn)
        assigned = newScn :: assigned
        ResourceInfo(content, ids.getNewId(id), oldScn, newScn)
      }
    }
  }

  // Existing keys are compared as names in the resource's own store and category.
  private def keyToScn(like: StoreCategoryName)(key: String): StoreCategoryName =
    // For a resource in store "s" and category "c", the key "s_c_logo.png" becomes the name
    // "logo.png". Any other key gets an empty store and category, so it differs from any name that
    // has a non-empty store.
    if (key.startsWith(s"${like.store}_${like.category}_"))
      like.copy(name = key.stripPrefix(s"${like.store}_${like.category}_"))
    else StoreCategoryName("", "", key)
}
