/*
 * Builds the editable property sheet for one workflow state. A list of property factories, chosen
 * by state type, is applied to this sheet. Each factory pairs a load function, which reads a value
 * from the workflow JSON, with a save function, which rewrites only the node in root.nodes whose
 * id matches through isId. Edits in inputs, selects and textareas are reported through onChange2
 * with the element's data-id attribute.
 */
package workflow.designer.panels.propertysheet

import com.alvator.jquery.{Div, I18N}
import com.alvator.ui.properties.{InputProperty2, Property, PropertySheet, SelectProperty2}
import com.alvator.json.JsonLens._
import brarotra.NodeId
import io.circe.Json
import io.circe.syntax._
import monocle.{Fold, POptional}
import org.querki.jquery._
import workflow.designer.WebApplication
import workflow.designer.panels.propertysheet.Util._
import workflow.designer.panels.propertysheet.Util.LensUtil._
import workflow.model._
import workflow.model.engine.DeferredEvent

class StatePropertySheet(state: State)(val onChange2: Option[String] => Unit, val onChange: () => Unit) extends PropertySheet {
  import StatePropertySheet._

  val body = Div("property-sheet")
  val id = state.id

  /**
   * Start and Stop states get only the label field; every other type, including no type at all,
   * gets the full list. Building the list forces the lazy vals below, which is why they are lazy:
   * plain vals declared later would still be null here.
   */
  val parts: List[PropertySheet => Property] = state.stateType match {
    case Some(Start) | Some(Stop) => List(label)
    case _ => List(superState,
      label,
      onEntry,
      onExit,
      onAfter,
      history)
  }

  val properties: Seq[Property] = parts.map(part => part(this))

  // Change and keyup both go to onChangeProp, so a text input reports on every key release and not
  // only when it loses focus.
  body.find("input, select, textarea").change((ev: JQueryEventObject) => onChangeProp(ev))
  body.find("input").keyup((ev: JQueryEventObject) => onChangeProp(ev))

  def onChangeProp(ev: JQueryEventObject): Unit = {
    val t: JQuery = $(ev.target)
    // An element without a data-id attribute yields None, which is passed on unchanged.
    val dataId: Option[String] = t.attr("data-id").toOption
    onChange2(dataId)
  }

  lazy val label: PropertySheet => Property = InputProperty2("label", I18N.lookup("PropertySheet.Label"))(
    labelLoadFn(id),
    labelSaveFn(id)
  )

  lazy val superState: PropertySheet => Property = SelectProperty2.keyValue(
    "superState",
    I18N.lookup("PropertySheet.SuperState"),
    superStateChoices(state)
  )(
    superStateLoadFn(stateLens(id).superState.as[NodeId]),
    superStateSaveFn(id, "superState")
  )

  lazy val onEntry: PropertySheet => Property = SelectProperty2.keyValue(
    "onEntry",
    I18N.lookup("PropertySheet.OnEntry"),
    chainChoices(WebApplication.getChains)
  )(
    chainLoadFn(stateLens(id).onEntry.as[Action]),
    chainSaveFn(id, "onEntry", ETLChainAction.apply)
  )

  lazy val onExit: PropertySheet => Property = SelectProperty2.keyValue(
    "onExit",
    I18N.lookup("PropertySheet.OnExit"),
    chainChoices(WebApplication.getChains)
  )(
    chainLoadFn(stateLens(id).onExit.as[Action]),
    chainSaveFn(id, "onExit", ETLChainAction.apply)
  )

  lazy val onAfter: PropertySheet => Property = OnAfterEditorProperty(
    "onAfter",
    onChange
  )(
    I18N.lookup("PropertySheet.OnAfter") +
      "  (" + I18N.lookup("PropertySheet.State") +
      ":" + state.label + ")"
  )(
    onAfterLoadFn(stateLens(id).onAfter.as[DeferredEvent]),
    onAfterSaveFn(id, (t, u, e) => DeferredEvent(EventName(e), toTimeInfo(t, u)))
  )

  lazy val history: PropertySheet => Property = HistoryProperty(id, I18N.lookup("PropertySheet.History"))

  /**
   * A missing state or a non-string label loads as "".
   */
  def labelLoadFn(id: Int)(json: Json): String = {
    val lens = stateLens(id).label.string
    lens.headOption(json).getOrElse("")
  }

  def labelSaveFn(id: Int): (String, Json) => Json =
    (label: String, json: Json) => {
      // A null label is saved as "", and whitespace is trimmed, so "  Idle " is stored as "Idle".
      // The label key is always written, even when empty; the other save functions remove their
      // key instead.
      val l = Option(label).map(_.trim).getOrElse("")
      root.nodes.arr.modify(nodes => {
        nodes.map(node => {
          if(isId(id, node)) {
            root.label.string.modify(_=>l)(node)
          } else {
            node
          }
        })
      })(json)
    }

  /**
   * An unset action and any action other than ETLChainAction both load as "".
   */
  def chainLoadFn(lens: Fold[Json, Action])(json: Json): String = {
    lens
      .headOption(json)
      .map({
          case ETLChainAction(n) => n
          case _ => ""
        })
      .getOrElse("")
  }

  def chainSaveFn(id: Int, propName: String, factory: String => Action): (String, Json) => Json = {
    (chainName: String, json: Json) => {
      root.nodes.arr.modify(nodes => {
        nodes.map(node => {
          if(isId(id, node)) {
            node.mapObject(
              jsonObject => {
                // A blank chain name removes the property instead of storing an action with an
                // empty name.
                if (chainName.trim.isEmpty) {
                  jsonObject.remove(propName)
                } else {
                  val action = factory(chainName)
                  jsonObject.add(propName, action.asJson)
                }
              }
            )
          } else {
            node
          }
        })
      })(json)
    }
  }

  def onAfterLoadFn(lens: Fold[Json, DeferredEvent])(json: Json): (Long, String, String) = {
    // This default is used when onAfter is absent, or when its timeInfo lacks a long time or a
    // string unit.
    val df = (1L, "minutes", "")
    lens.headOption(json).map(de => {
      val deOpt = for {
        t <- TimeLens.getOption(de.timeInfo)
        u <- UnitLens.getOption(de.timeInfo)
      } yield (t, u, de.name.value)

      deOpt.getOrElse(df)
    }).getOrElse(df)
  }

  def onAfterSaveFn(id: Int, factory: (Long, String, String) => DeferredEvent): (Long, String, String, Json) => Json =
    (time: Long, unit: String, eventName: String, json: Json) => {
      // A null or blank event name removes onAfter entirely, and the time and unit are then
      // discarded.
      val eName = Option(eventName).map(_.trim).getOrElse("")
      root.nodes.arr.modify(nodes => {
        nodes.map(node => {
          if(isId(id, node)) {
            node.mapObject(jsonObject => {
              if (eName.isEmpty) {
                jsonObject.remove("onAfter")
              } else {
                val event = factory(time, unit, eName)
                jsonObject.add("onAfter", event.asJson)
              }
            })
          } else {
            node
          }
        })
      })(json)
    }

  /**
   * For example, (5, "hours") gives {"time":5,"unit":"hours"}, the shape that TimeLens and
   * UnitLens read back.
   */
  def toTimeInfo(time: Long, unit: String): Json = {
    Json.obj(("time", Json.fromLong(time)), ("unit", Json.fromString(unit)))
  }

  def superStateLoadFn(lens: Fold[Json, NodeId])(json: Json): String =
    // The node id is shown as its decimal string, or as "" when no superState is set.
    lens.headOption(json).map(_.value.toString).getOrElse("")

  def superStateSaveFn(id: Int, propName: String): (String, Json) => Json =
    (nodeIdStr: String, json: Json) => {
      root.nodes.arr.modify(nodes => {
        nodes.map(node => {
          if(isId(id, node)) {
            node.mapObject(
              jsonObject => {
                if (nodeIdStr.trim.isEmpty) {
                  jsonObject.remove(propName)
                } else {
                  // Input that is not numeric, such as "abc", is stored as -1 instead of failing,
                  // while "7" is stored as the JSON number 7.
                  jsonObject.add(propName, Json.fromInt(nodeIdStr.toIntOption.getOrElse(-1)))
                }
              }
            )
          } else {
            node
          }
        })
      })(json)
    }
}

object StatePropertySheet {
  /**
   * These two lenses read the time and unit fields of the timeInfo object written by toTimeInfo.
   */
  val TimeLens: POptional[Json, Json, Long, Long] = root.time.long
  val UnitLens: POptional[Json, Json, String, String] = root.unit.string
}
