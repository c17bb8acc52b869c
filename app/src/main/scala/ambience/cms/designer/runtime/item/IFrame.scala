/*
 * Renders an iframe page item as an unstyled element and copies incoming values into the item's
 * JSON.
 */
package ambience.cms
package designer
package runtime.item

import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item._
import cats.implicits._
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import monix.eval.Task

object IFrame extends ItemRenderer with IFrameBase {

  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = buildNoStyle(pi).pure[Task]

  override def setValue(json: Json): PageItem => PageItem =
    // A value found under the item's id is added as "source" to the item's JSON object; if none is
    // found, the item is returned unchanged.
    in => JsonUtils.getJson(json, in.id).fold(in)(p => in.copy(json = in.json.withObject(obj => Json.fromJsonObject(obj.add("source", p)))))
}
