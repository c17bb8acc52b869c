/*
 * Maps each item type string to the renderer registered for it, and routes page items through that
 * lookup. The registrations run when the object is first initialised, so every later lookup sees
 * them. render and buildCSSMaps look up the renderer by the item's type, log unknown types and
 * fall back to None or Nil. appendChildren renders a list of children and appends the results to a
 * parent element. The remaining helpers read defaults, parent capability, id and CSS class from
 * the registry or from the item.
 */
package ambience.cms.designer.runtime

import ambience.cms.designer.runtime.item._
import ambience.cms.item.{CSSMap, ItemBase}
import ambience.cms.{JsonUtils, Lenses, PageItem}
import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import monix.eval.Task

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

trait ItemRenderer extends ItemBase {
  def render(cxt: LayoutContext, pi: PageItem): Task[VElement]
  def cssMapList(pi: PageItem):                 List[CSSMap]
}

object ItemRenderer extends LoggingHelper2 {
  /**
   * Keyed by itemType; registering a second renderer with the same type replaces the first.
   */
  private val registry = mutable.HashMap[String, ItemRenderer]()

  /**
    * registers the [[ItemRenderer]], extend when adding new item renderers
    * @param renderer ItemRenderer to add
    */
  def register(renderer: ItemRenderer): Unit =
    registry += (renderer.itemType -> renderer)

  // Order matters only when two renderers share an item type, where the later call wins.
  register(AmbienceBanner)
  register(AmbienceHeader)
  register(Button)
  register(ButtonMenu)
  register(Column)
  register(DropdownMenu)
  register(Hyperlink)
  register(IFrame)
  register(Image)
  register(HSpacer)
  register(NewLine)
  register(HTMLTemplate)
  register(TogglePanel)
  register(ToggleLightDark)
  register(Scroller)
  register(StepImageMenu)
  register(StepImageMenuPanel)
  register(Text)
  register(TextBlock)
  register(TextImage)
  register(RButtonMenu)
  register(Row)
  register(Root)
  register(TabBar)
  register(TabPanel)
  register(TemplateContent)
  register(VSpacer)

  def render(cxt: LayoutContext, pi: PageItem): Option[Task[VElement]] = {

    // Try only catches exceptions thrown while building the Task; a failure raised later, when the
    // Task runs, is not caught here.
    Try(registry.get(pi.itemType).map(r => r.render(cxt, pi))) match {
      case Success(it) =>
        it match {
          case Some(it) =>
            Some(it)
          case None =>
            log.error(s"No renderer found for item type=${pi.itemType}")
            None
        }
      case Failure(ex) =>
        println(ex)
        None
    }
  }

  def buildCSSMaps(pi: PageItem): List[CSSMap] =
    Try(registry.get(pi.itemType).map(r => r.cssMapList(pi))) match {
      case Success(list) =>
        list match {
          case Some(list) =>
            // Keeps the first map for each itemId, then drops entries whose value is blank after
            // trimming, so a value of "  " is removed.
            list
              .distinctBy(_.itemId)
              .map { cssMap =>
                val map = cssMap.map.filter(entry => entry._2.trim.nonEmpty)
                cssMap.copy(map = map)
              }

          case None =>
            log.error(s"No renderer found for item type=${pi.itemType}")
            Nil
        }
      case Failure(ex) =>
        println(ex)
        Nil
    }

  def appendChildren(cxt: LayoutContext, children: List[PageItem], v: VElement): Task[Unit] = {
    // Children whose type has no renderer are skipped, so the element may get fewer children than
    // the list holds.
    val tasks = children.flatMap(child => render(cxt, child))
    // Task.sequence keeps list order, so elements are appended in the same order as children, and
    // only after all of them have rendered.
    Task.sequence(tasks).map(list => list.foreach(e => e.appendTo(v)))
  }

  def appendChildren(
      cxt: LayoutContext,
      children: List[PageItem],
      v: VElement,
      mapChildFn: VElement => VElement
  ): Task[Unit] = {
    val tasks = children.flatMap(child => render(cxt, child))
    // mapChildFn runs on each rendered child just before it is appended.
    Task.sequence(tasks).map(list => list.foreach(e => mapChildFn(e).appendTo(v)))
  }

  def getRenderer(itemType: String):  Option[ItemRenderer]    = registry.get(itemType)
  def getItemTypes:                   List[ItemRenderer]      = registry.values.toList
  def defaultProperties(pi: PageItem): Json                   = defaultProperties(pi.itemType)
  /**
   * Unknown types yield an empty JSON object rather than failing.
   */
  def defaultProperties(itemType: String): Json               = registry
    .get(itemType)
    .map(r => r.defaultProperties)
    .getOrElse(JsonUtils.EmptyJsonObject)

  /**
   * Unknown item types are treated as unable to hold children.
   */
  def canBeParent(pi: PageItem): Boolean = registry.get(pi.itemType).exists(r => r.canBeParent)

  def withId(e: VElement, pi: PageItem): VElement = {
    val test = pi.id.trim
    // An id that is blank after trimming leaves the element unchanged; " hero " sets id to "hero".
    if (test.nonEmpty) e.attr("id", test) else e
  }

  def withBaseSettings(e: VElement, pi: PageItem): VElement = {
    val el    = withId(e, pi)
    // Items without a CSS class in their JSON pass an empty string to addClass.
    val clazz = Lenses.CSSClass.getOption(pi.json).getOrElse("")
    el.addClass(clazz)
  }
}
