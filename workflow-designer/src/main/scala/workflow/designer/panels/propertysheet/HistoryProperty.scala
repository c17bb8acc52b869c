package workflow.designer.panels.propertysheet

import com.alvator.ui.properties.{BooleanProperty, Property, PropertySheet}
import io.circe.Json
import io.circe.generic.auto._
import workflow.model.{History, StateType}

object HistoryProperty {
  case class Holder(nodes: List[Node])
  case class Node(id: Int, stateType: Option[StateType])

  import com.alvator.json.JsonLens._
  import workflow.designer.panels.propertysheet.Util.LensUtil._

  def apply(id: Int, label: String, ps: PropertySheet): Property = {
    val prop = new BooleanProperty(ps, label, json => loadFn(id, json), (b, json) => saveFn(id, b, json))
    prop.field().css("text-align", "left").css("width", "2rem")
    prop
  }

  // True when the node with the given id has the History state type
  def loadFn(id: Int, json: Json): Boolean = json.as[Holder] match {
    case Right(holder) => holder.nodes.find(_.id == id).exists(_.stateType.contains(History))
    // JSON that fails to decode is logged and shown as unchecked rather than failing the property
    // sheet.
    case Left(err)     => println(s"HistoryProperty loadFn err=$err"); false
  }

  // Sets or clears the History state type on the node with the given id
  def saveFn(id: Int, b: Boolean, json: Json): Json =
    root.nodes.arr.modify { nodes =>
      nodes.map { node =>
        if (isId(id, node)) {
          node.mapObject { obj =>
            // {"History": {}} is the shape circe's generic decoding reads as History; clearing
            // writes null, which decodes back to None.
            if (b) obj.add("stateType", Json.obj("History" -> Json.obj()))
            else obj.add("stateType", Json.Null)
          }
        } else node
      }
    } apply json
}
