/*
 * Builds a property-sheet editor for a delayed-event setting with three fields: a unit dropdown, a
 * positive whole-number time field and an event dropdown filled from the focused graph's
 * transitions. The caller's loadFN unpacks JSON into time, unit and event for the widgets. The
 * caller's saveFN folds the widgets' current values back into the JSON. The companion apply takes
 * the sheet last so that it can be partially applied.
 */
package workflow.designer.panels.propertysheet

import com.alvator.jquery._
import com.alvator.ui.VPanel
import com.alvator.ui.numberinput.{LongInput, LongType}
import com.alvator.ui.properties.{BasicProperty, Property, PropertySheet}
import brarotra.Graph
import io.circe.Json
import org.querki.jquery.JQuery
import workflow.designer.{ClientState, WebApplication}
import workflow.model.{EventName, Transition}

class OnAfterEditorProperty(propertyName:String, ps:PropertySheet, onChange: () => Unit,
                            label:String,
                            loadFN: Json => (Long, String, String),
                            saveFN: (Long, String, String, Json) => Json)
  extends BasicProperty(ps, label) {

  val units = "Days" -> "days" :: "Hours" -> "hours" :: "Minutes" -> "minutes" :: Nil
  val container = new VPanel("property-editor-container").div.appendTo(div).css("padding", "4px")
  Div("property-label").text(I18N.lookup("PropertySheet.Units")).appendTo(container)
  val unitField:JQuery = Select(units).attr("data-id","onAfter-unit")
  unitField.appendTo(Div("property-value").appendTo(container))

  Div("property-label").text(I18N.lookup("PropertySheet.Time")).appendTo(container)
  /**
   * Rejects negative and zero values, so the time is always positive.
   */
  val timeInput = LongInput(LongType(allowNegative = false, allowZero = false, Some(1), Some(1)))
  timeInput.appendTo(Div("property-value").appendTo(container))
  timeInput.input.attr("data-id", "onAfter-time")

  Div("property-label").text(I18N.lookup("PropertySheet.Event")).appendTo(container)
  /**
   * eventNames is evaluated once, here during construction, so the list shows the graph that was
   * focused when the editor was built.
   */
  val eventSelect = Select(eventNames).appendTo(Div("property-value").appendTo(container)).attr("data-id","onAfter-event")

  def eventNames:List[(String,String)] = {
    // Without an explicit event, the name is the transition label up to the first '('
    def eventNameOf(e:Transition):EventName =
      e.event.getOrElse(EventName(e.label.takeWhile(ch => ch != '(')))

    // The leading "" entry lets the user pick no event. Names are deduplicated and sorted, so
    // edges labelled "go(x)" and "go" give a single "go".
    def graphEventNames(sm:Graph):List[(String, String)] = "" -> "" ::
      sm.edges.map(e => eventNameOf(e)).
        map(_.value).toSet.toList.
        sorted.map(n => n -> n)

    val cs = WebApplication.currentState
    // With no focused graph, only the empty entry is offered.
    ClientState.getFocusedGraph(cs, cs.focusedId).
      map(graph => graphEventNames(graph)).getOrElse( "" -> "" :: Nil )
  }

  override def load(json: Json): Unit = {
    // The tuple order is time, unit, event, matching the first three parameters of saveFN.
    val (time, unit, eventName) = loadFN(json)
    unitField.value(unit)
    timeInput.setValue(time)
    eventSelect.value(eventName)
  }

  override def save(json: Json): Json = {
    val evt = eventSelect.valueString
    val unit = unitField.valueString
    // If the time field yields no value, 1 is saved.
    val time = timeInput.getValue.getOrElse(1L)
    saveFN(time, unit, evt, json)
  }
}

object OnAfterEditorProperty {
  def apply(propertyName: String, onChange: () => Unit,
            label: String,
            loadFN: Json => (Long, String, String),
            saveFN: (Long, String, String, Json) => Json
           )
           (ps: PropertySheet): Property =
    new OnAfterEditorProperty(propertyName, ps, onChange, label, loadFN, saveFN)

}
