package ambience.cms.management.pages

import ambience.api.BinaryStore
import ambience.cms.designer.runtime.item._
import ambience.cms.db.ResourceCodex
import ambience.cms.management.snapshots.resources.{BinaryStoreResource, ResourceType}
import ambience.cms.management.ZipItem
import ambience.cms.{Lenses, PageItem, Util}
import ambience.module.UserDB
import cats.data.OptionT
import com.alvator.json.JsonLens._
import io.circe.Json
import monix.eval.Task

/**
 * A helper that deals with resource part of a page, template or designer
 */
object PageResourceHelper {

  /**
   * Though both templates and pages can have resources this function only
   * looks at the page resources only. We get resources from the root item and all its children
   * @param info page and its item
   */
  def getPageResources(info: MergedPageSystemInfo): List[BinaryStoreResource] = {
    // Root resources come before image resources.
    val rs = getPageRootResources(info)
    val is = getPageImageResources(info)
    rs  ++ is
  }

  /**
   * Get resources from the root item of Page and Template
   * @param info -- aggregate object only marginally related to the domain model
   */
  def getPageRootResources(info: MergedPageSystemInfo): List[BinaryStoreResource] = {
    // Without a page root this returns Nil, even when the template has a root with resources.
    info.pageSystem.root match {
      case Some(root) =>
        val templateSystemOpt = info.templateOpt
        // The template root is taken from the template system, so template entries precede page
        // entries in each of the JS, body JS and CSS lists.
        jsResources(root, templateSystemOpt.flatMap(_.root)) ++
          jsBodyResources(root, templateSystemOpt.flatMap(_.root)) ++
          cssResources(root, templateSystemOpt.flatMap(_.root))
      case None =>
        Nil
    }
  }

  /**
   * We know about some of the widgets that contain/ref images/resources. For a page we always get 
   * resources  from all the children
   * @param info -- aggregate object only marginally related to the domain model
   */
  def getPageImageResources(info: MergedPageSystemInfo): List[BinaryStoreResource] = {
    val items = info.pageSystem.items
    // Image items pass their whole json with no lens. TextImage, Column and StepImageMenuPanel use
    // the "image" field. TogglePanel adds two resources, from "image1" and "image2".
    items.filter(it => it.itemType == Image.itemType).map(it =>
      BinaryStoreResource(ResourceType.Image, it.json)
    ) ++
      items.filter( it =>
        it.itemType == TextImage.itemType ||
        it.itemType == Column.itemType ||
        it.itemType == StepImageMenuPanel.itemType
      ).map(it => BinaryStoreResource(ResourceType.Image, it.json, root.selectDynamic("image"))) ++
      items.filter(it => it.itemType == TogglePanel.itemType).flatMap(it =>
        BinaryStoreResource(ResourceType.Image, it.json, root.selectDynamic("image1")) ::
        BinaryStoreResource(ResourceType.Image, it.json, root.selectDynamic("image2")) :: Nil
      )
  }

  /**
   * Pull the resources from the BinaryStore, assigning each a pathName based on the group prefix
   * @param list the resources to fetch
   */
  def fetchResourceZipItemList(
    user: UserDB.User,
    groupUrlPrefix: String,
    list: List[BinaryStoreResource]
  ): Task[List[ZipItem]] = {
    // For prefix "grp" and path "css/a.css" this builds "grp/css/a.css" before slashes are fixed.
    // An empty prefix leaves the path as it is.
    def toName(path: String) =
      Util.fixURLSlashes(
        if (groupUrlPrefix.nonEmpty)
          s"$groupUrlPrefix/" + path
        else
          path
      )
    // A resource whose record, content id or bytes is missing becomes None. Flatten then drops it
    // silently, so the result can be shorter than the input but keeps its order.
    val tasks = list.map(r => getResource(user, r.store, BinaryStoreResource.asStringIdentifer(r)).map(
      _.map(bytes => ZipItem(toName(BinaryStoreResource.asPath(r)), bytes))
    ))
    Task.sequence(tasks).map(_.flatten)
  }

  /**
   * We need to get a unique resource content id from the store key
   * @param user active DB and profile
   * @param store unique collection identifier
   * @param storeCategoryName bean store identifier within collection 
   */
  def getResource(user: UserDB.User, store: String, storeCategoryName: String): Task[Option[Array[Byte]]] = {
    // Each step short-circuits on None, so any missing link in the chain gives None rather than a
    // failure.
    val res = for {
      json <- OptionT(ResourceCodex.getResource(user, storeCategoryName))
      contentId <- OptionT(Task.now(Lenses.ContentId.getOption(json)))
      bytes <- OptionT(ResourceCodex.getContentFromBinaryStore(BinaryStore.LocationId(store), BinaryStore.ContentId(contentId)))
    } yield bytes
    res.value
  }

  /**
   * CSS resources of the template followed by those of the page item
   * @param pi page item
   * @param templateOpt template item
   */
  def cssResources(pi: PageItem, templateOpt: Option[PageItem]): List[BinaryStoreResource] = {
    def doLinks(json: Json): List[BinaryStoreResource] =
      Lenses.CSS.arr.getOption(json).getOrElse(Vector.empty).toList.map{ j =>
        BinaryStoreResource(ResourceType.CSS, j)
      }

    // A missing or non-array CSS field yields no entries rather than an error.
    templateOpt.map(t => doLinks(t.json)).getOrElse(Nil) ++ doLinks(pi.json)
  }

  /**
   * JS resources of the template followed by those of the page item
   * @param pi page item
   * @param templateOpt template item
   */
  def jsResources(pi: PageItem, templateOpt: Option[PageItem]): List[BinaryStoreResource] = {
    def doJs(json: Json): List[BinaryStoreResource] =
      Lenses.JS.arr.getOption(json).getOrElse(Vector.empty).toList.map{ j =>
        BinaryStoreResource(ResourceType.JS, j)
      }

    templateOpt.map(t => doJs(t.json)).getOrElse(Nil) ++ doJs(pi.json)
  }

  /**
   * Body JS resources of the template followed by those of the page item
   * @param pi page item
   * @param templateOpt template item
   */
  def jsBodyResources(pi: PageItem, templateOpt: Option[PageItem]): List[BinaryStoreResource] = {
    def doJs(json: Json): List[BinaryStoreResource] =
      Lenses.JSBody.arr.getOption(json).getOrElse(Vector.empty).toList.map{ j =>
        // Body scripts get the same JS type as head scripts, so only the lens tells them apart.
        BinaryStoreResource(ResourceType.JS, j)
      }

    templateOpt.map(t => doJs(t.json)).getOrElse(Nil) ++ doJs(pi.json)
  }
}
