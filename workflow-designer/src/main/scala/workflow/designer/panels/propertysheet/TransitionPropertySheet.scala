/*
 * Builds the property sheet for one transition, with fields for label, guard, event and
 * onTransition chain. Each field pairs a load function, which reads the value from the workflow
 * JSON, with a save function. The save function returns new JSON in which only the root.edges
 * element matching the transition id (via isId) is rewritten. Properties are created with this
 * sheet once. Change and keyup handlers then report the edited field's data-id to onChange2.
 * Guard, event and transition saves drop the key for an empty value or NoCondition rather than
 * storing it.
 */
package workflow.designer.panels.propertysheet

import com.alvator.jquery.{Div, I18N}
import com.alvator.json.JsonLens._
import com.alvator.ui.properties._
import io.circe.Json
import io.circe.syntax._
import monocle._
import org.querki.jquery._
import workflow.designer.WebApplication
import workflow.designer.panels.propertysheet.Util.LensUtil._
import workflow.model._

class TransitionPropertySheet(transition: Transition, onChange2: Option[String] => Unit, onChange: => Unit)
    extends PropertySheet {

  val body = Div("property-sheet")
  val id   = transition.id

  type ChainName = String

  //The parts which will make up the PropertySheet
  val parts: List[PropertySheet => Property] = {
    val labelText     = I18N.lookup("PropertySheet.Label")
    val labelSave     = labelSaveFn(id)
    val labelProperty = (ps: PropertySheet) =>
      InputProperty2("label", labelText, labelLoadFn(id), labelSave)(ps)

    val guardText     = I18N.lookup("PropertySheet.Guard")
    val guardLens     = transitionLens(id).selectDynamic("guard").as[Condition]
    val guardSave     = guardSaveFn(id)
    val guardProperty = (ps: PropertySheet) =>
      OnGuardProperty(guardText, guardLoadFn(guardLens), guardSave)(ps)

    val eventText     = I18N.lookup("PropertySheet.Event")
    val eventLens     = transitionLens(id).selectDynamic("event").as[EventName]
    val eventSave     = eventSaveFn(id)
    val eventProperty = (ps: PropertySheet) =>
      InputProperty2("event", eventText, eventLoadFn(eventLens), eventSave)(ps)

    val transitionText = I18N.lookup("PropertySheet.OnTransition")
    val chainChoices   = Util.chainChoices(WebApplication.getChains)
    val actionLens     = transitionLens(id).selectDynamic("onTransition").as[Action]
    // The factory wraps the selected chain name, so choosing "load" stores ETLChainAction("load")
    // encoded as JSON under onTransition.
    val transitionSave = transitionSaveFn(id, "onTransition", ETLChainAction(_))
    val transitionProperty = (ps: PropertySheet)
      => SelectProperty2.keyValue("onTransition", transitionText, chainChoices, transitionLoadFn(actionLens), transitionSave)(ps)

    List(
      labelProperty, guardProperty, eventProperty, transitionProperty
    )
  }

  /**
   * The handler block below searches body for inputs, so it has to run after this line has created
   * the properties.
   */
  val properties = for { p <- parts } yield p(this)

  {
    // Set up onChange handling
    body.find("input, select, textarea").change(onChangeProp _)
    // Keyup reports edits while typing, because the DOM change event on text inputs fires only
    // when focus leaves.
    body.find("input").keyup(onChangeProp _)
  }

  /**
   * If the target has no data-id attribute, onChange2 receives None.
   */
  def onChangeProp(ev: JQueryEventObject): Unit = {
    val t      = $(ev.target)
    val dataId = t.attr("data-id").toOption
    onChange2(dataId)
  }

  //
  // Generic functions to load and save the Node Id.
  //

  def nodeIdLoadFn(lens: Fold[Json, Int])(json: Json): String = lens.headOption(json).getOrElse(0).toString

  /**
   * nodeId.toInt throws NumberFormatException on non-numeric text. Every edge whose id matches has
   * its lens target replaced.
   */
  def nodeIdSaveFn(id: Int, lens: POptional[Json, Json, Int, Int]): (String, Json) => Json = {
    def fn(nodeId: String, json: Json): Json =
      root.edges.arr.modify { nodes: Vector[Json] =>
        nodes.map {node =>
          if (isId(id)(node)) {
            lens.modify(_ => nodeId.toInt)(node)
          } else node
        }
      }(json)
    fn
  }

  //
  // Functions to load and save the label field
  //

  def labelLoadFn(id: Int)(json: Json): String = {
    // A transition without a string label loads as an empty string.
    val lens = transitionLens(id).selectDynamic("label").string
    lens.headOption(json).getOrElse("")
  }

  def labelSaveFn(id: Int): (String, Json) => Json = {
    def fn(label: String, json: Json): Json =
      root.edges.arr.modify { nodes: Vector[Json] =>
        nodes.map {node =>
          if (isId(id)(node)) {
            root.label.string.modify(_ => label)(node)
          } else node
        }
      }(json)
    fn
  }

  //
  // Functions to load and save the guard field
  //

  def guardLoadFn(lens: Fold[Json, Condition])(json: Json): Condition = lens.headOption(json).getOrElse(NoCondition)

  def guardSaveFn(id: Int): (Condition, Json) => Json = {
    def fn(condition: Condition, json: Json): Json = {
      // Choosing NoCondition deletes the guard key instead of encoding NoCondition into the edge.
      val isRemove = NoCondition == condition
      root.edges.arr.modify { nodes: Vector[Json] =>
        nodes.map {node =>
          if (isId(id)(node)) {
            node.mapObject { jsonObject => if (isRemove) jsonObject.remove("guard")
                                           else jsonObject.add("guard", condition.asJson)
            }
          } else node
        }
      }(json)
    }
    fn
  }

  //
  // Functions to load and save the event field
  //

  def eventLoadFn(lens: Fold[Json, EventName])(json: Json): String = lens.headOption(json).map(_.value).getOrElse("")

  def eventSaveFn(id: Int): (String, Json) => Json = {
    def fn(eventName: ChainName, json: Json): Json =
      root.edges.arr.modify { nodes: Vector[Json] =>
        nodes.map {node =>
          if (isId(id)(node)) {
            node.mapObject { jsonObject =>
              // A whitespace-only name such as "  " removes the event. Any other name is stored
              // untrimmed.
              if (eventName.trim.isEmpty) jsonObject.remove("event")
              else {
                // The codec is brought in as the implicit encoder that asJson needs for EventName.
                implicit val encoder = EventName.codec
                jsonObject.add("event", EventName(eventName).asJson)
              }
            }
          } else node
        }
      }(json)
    fn
  }

  //
  // Functions to load and save the transition field
  //

  def transitionLoadFn(lens: Fold[Json, Action])(json: Json): String = lens.headOption(json).map {
    // Only ETLChainAction yields a chain name. Any other action kind loads as "", the same as no
    // action.
    case ETLChainAction(n) => n
    case _                 => ""
  }.getOrElse("")

  def transitionSaveFn(id: Int, propName: String, factory: String => Action): (String, Json) => Json = {
    def fn(chainName: ChainName, json: Json): Json =
      root.edges.arr.modify { nodes: Vector[Json] =>
        nodes.map {node =>
          if (isId(id)(node)) {
            node.mapObject { jsonObject =>
              // propName and factory are parameters, so the same logic could write other
              // action-valued keys. Here it is used for onTransition.
              if (chainName.trim.isEmpty) jsonObject.remove(propName)
              else jsonObject.add(propName, factory(chainName).asJson)
            }
          } else node
        }
      }(json)
    fn
  }

  }
