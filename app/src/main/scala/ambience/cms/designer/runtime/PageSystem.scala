package ambience.cms.designer.runtime

import ambience.cms.Lenses.Publish
import ambience.cms.designer.runtime.item.Root
import ambience.cms.PageItem
import com.alvator.arch.LoggingHelper2
import io.circe.Json.Null
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import io.circe.Json

/**
  * A PageSystem defines how a web page will be rendered.
  *
  * @see [[io.circe.Json]]
  */
final case class PageSystem (
                              id: String,
                              nextIndex: Int = 0,
                              items: List[PageItem] = Nil
                            ) extends LoggingHelper2 {
  type T = PageItem
  /**
   * If several items have the root type, only the first is used.
   */
  val root: Option[T] = items.find(_.itemType == Root.itemType)
  def parent(t: T): Option[T] = items.find(_.index == t.parent)
  def children(t: T): List[T] = items.filter(_.parent == t.index)
  def properties(t: T): Json = t.json
  def parents: Set[PageItem] = items.flatMap(parent).toSet

  /*
   * Return a PageSystem with items with publish=false filtered out.
   * Note that in doing so any children are removed even if their publish value is true.
   */
  def toPublishablePageSystem: PageSystem = {

    // Collects descendants one level at a time until a level has no children; this only ends
    // if the parent links contain no cycle.
    def getChildren(pageItems: List[PageItem], result: List[PageItem]): List[PageItem] =
      pageItems.flatMap(children) match {
        case Nil => result
        case l =>
          getChildren(l, result ++ l)
      }

    // Only an explicit publish=true keeps an item; a missing or non-boolean publish value
    // counts as unpublished.
    val noPublish = items.filterNot(pi => Publish.getOption(pi.json).contains(true))
    log.info(s"(${noPublish.size}) page item found with publish=false")
    val toRemoveIdxs = (noPublish ++ getChildren(noPublish, Nil)).map(_.index)
    log.info(s"(${toRemoveIdxs.size}) total page item removed from PageSystem")
    // Removal goes by index, so any item sharing an index with a removed one is dropped too.
    val toKeep = items.filterNot(it => toRemoveIdxs.contains(it.index))
    log.info(s"(${toKeep.size}) toKeep")
    this.copy(items = toKeep)
  }

}

object PageSystem {

  /**
    * Load a PageSystem from an Json element (which should have been the result of saving a PageSystem eventually).
    *
    * This loading sequence also sets up the in-memory root.
    *
    * @param id the PageSystem ID
    * @param json the Json element
    * @return a PageSystem, or else an error
    */
  def load(id: String, json: Json): Either[Error, PageSystem] =
    if (json == Null) Right(PageSystem(id))
    else {
      // A missing or non-integer nextIndex falls back to 0.
      val nextIndex = json.hcursor.downField("nextIndex").focus.flatMap(_.asNumber).flatMap(_.toInt).getOrElse(0)
      val items = json.hcursor.downField("items").focus.flatMap(_.asArray).getOrElse(Vector.empty).map(elem => PageItem(elem)).toList
      val updated = items.map(ensureUpdated)
      val pageSystem = PageSystem(id, nextIndex, updated)
      Right(pageSystem)
    }

  /**
    * In case the default item properties have changed, make sure we get any default values that may be missing in the underlying JSON.
    *
    * @param pi the PageItem to check
    * @return a possibly updated PageItem
    */
  def ensureUpdated(pi: PageItem): PageItem = PageItem(ItemRenderer.defaultProperties(pi) deepMerge pi.json)

  /**
    * Save a PageSystem to an Json element
    *
    * @param fs the designer State
    * @return the State as Json
    */
  def save(fs: PageSystem): Json =
    // Writes nextIndex and every item's JSON, in the shape that load reads back.
    Json.obj(
      "nextIndex" -> Json.fromInt(fs.nextIndex),
      "items" -> Json.fromValues(fs.items.map(_.json))
    )

}
