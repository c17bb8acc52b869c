/*
 * Edits a guard condition as one of three kinds (no condition, a chain, or a state of another
 * state machine), using a type dropdown and dependent dropdowns. load reads the condition through
 * loadFN, rebuilds the choices from the current application state, selects the matching values,
 * then calls setUIFields to show only the dropdowns for the chosen type. save reads the dropdowns
 * back into a Condition and writes it with saveFN. Any value that is missing or no longer resolves
 * is saved as NoCondition.
 */
package workflow.designer.panels.propertysheet

import com.alvator.jquery.{Div, Select, jQuery2Ext}
import com.alvator.jquery.Select._
import com.alvator.ui.properties.{BasicProperty, Property, PropertySheet}
import brarotra.NodeId
import io.circe.Json
import monocle.POptional
import org.querki.jquery.{$, JQuery}
import workflow.designer.WebApplication
import workflow.designer.panels.propertysheet.OnGuardProperty.StateMachineInfo
import workflow.designer.panels.propertysheet.Util.guardChainChoices
import workflow.model._

/** A guard condition property editor that allows selection between no condition, Chain conditions and
  * WorkflowState conditions.
  *
  * @param ps     the property sheet that the property will be added to
  * @param label  the label to be used for the property
  * @param loadFN function to get the property value from a Json object
  * @param saveFN function to save the property value to a Json object
  */
case class OnGuardProperty(ps: PropertySheet, label: String, loadFN: Json => Condition, saveFN: (Condition, Json) => Json)
	extends BasicProperty(ps, label) {

	def this(ps: PropertySheet, label: String, lens: POptional[Json, Json, Condition, Condition]) =
		// The lens constructor passes ETLChainCondition("") as the second argument to
		// Property.loadFN and builds saveFN from the same lens.
		this(ps, label, Property.loadFN(lens, ETLChainCondition("")), Property.saveFN(lens))

	/**
	 * Each of these strings is both the option value and the displayed text, because typeChoices
	 * maps every type to itself.
	 */
	val NoneType         = ""
	val ChainType        = "Chain"
	val StateMachineType = "State Machine"

	val pvDiv = Div("property-value").appendTo(div)

	val typeChoices = List(NoneType, ChainType, StateMachineType).map(t => t -> t)

	val typeField     = Select(typeChoices).appendTo(pvDiv).attr("data-id", "onGuard-type")
	val chainField    = Select().appendTo(pvDiv).attr("data-id", "onGuard-chain")
	val smField       = Select().appendTo(pvDiv).attr("data-id", "onGuard-sm")
	val smStateField  = Select().appendTo(pvDiv).attr("data-id", "onGuard-sm-state")

	// Handlers are bound once at construction: a type change re-evaluates which fields are
	// visible, and a state machine change refreshes the state list.
	typeField.change(onTypeChange _)
	smField.change(onSMChange _)

	/*
			Public interface
	 */

	def load(json: Json): Unit = {
		setTypeInvalid(false)

		val chainChoices = guardChainChoices(WebApplication.getChains())
		val smChoices    = stateMachineChoices
		initDropdowns(chainChoices, smChoices)

		// A ScriptCondition has no editor here, so it shows as NoneType and is written back as
		// NoCondition on the next save.
		loadFN(json) match {
			case _: ScriptCondition   =>
				typeField.value(NoneType)

			case NoCondition          =>
				typeField.value(NoneType)

			case ETLChainCondition(id) =>
				typeField.value(ChainType)
				// The Chain option has just been disabled by initDropdowns, so the stored chain
				// cannot be chosen again; every field is marked invalid instead.
				if (chainChoices.isEmpty)
					setTypeInvalid(true)

				setValue(chainField, id)

			case WorkflowStateCondition(smId, smName, nodeId, nodeName) =>
				typeField.value(StateMachineType)
				if (smChoices.isEmpty)
					setTypeInvalid(true)

				setValue(smField, smId.value, Some(smName.value))
				// The state dropdown must be refilled for this machine before its state can be
				// selected.
				onSMChange()
				setValue(smStateField, nodeId.value.toString, Some(nodeName))
		}

		setUIFields()
	}

	override def save(json: Json): Json = {
		// A null value counts as NoneType, and so does any unrecognised type string, through the
		// last case.
		val condition = Option(typeField.valueString).getOrElse(NoneType) match {
			case NoneType  => NoCondition

			case ChainType =>
				Option(chainField.valueString).map(ETLChainCondition).getOrElse(NoCondition)

			case StateMachineType =>
				(for {
					smId   <- Option(smField.valueString).map(StateMachineId)
					// A state value that is not an integer gives None, and the whole condition
					// falls back to NoCondition.
					nodeId <- Option(smStateField.valueString).flatMap(_.toIntOption).map(NodeId)
				} yield {
					// The machine name and the state label are looked up again from the current
					// workflow, so a renamed machine or state is saved under its current name. A
					// missing state gets an empty label.
					WebApplication.currentState.workflow.stateMachines
						.find(_.id == smId)
						.map { sm =>
							val stateName = sm.graph.nodes
								.find(_.id == nodeId)
								.map(_.label)
								.getOrElse("")
							WorkflowStateCondition(smId, sm.name, nodeId, stateName)
						}
						.getOrElse(NoCondition)
				}).getOrElse(NoCondition)

			case _ => NoCondition
		}

		saveFN(condition, json)
	}

	/*
			Events
	 */

	def onTypeChange(): Unit = {
		setTypeInvalid(false)
		setUIFields()
	}

	def setUIFields(): Unit = {
		// When valueString is null, the value of the option marked selected is used instead.
		Option(typeField.valueString).getOrElse(selectedOptionValue(typeField)) match {
			case ChainType =>
				chainField.show()
				smField.hide()
				smStateField.hide()

			case StateMachineType =>
				smField.show()
				smStateField.show()
				chainField.hide()

			case _ =>
				chainField.hide()
				smField.hide()
				smStateField.hide()
		}
	}

	def onSMChange(): Unit = {
		// An empty id makes stateMachineStateChoices return Nil, which leaves the state dropdown
		// with no options.
		val sm = StateMachineId(Option(smField.valueString).getOrElse(""))
		setOptions(smStateField, stateMachineStateChoices(sm))
		setInvalid(smStateField, false)
	}

	/*
			Event support
	 */

	def initDropdowns(chainChoices: List[(String, String)], smChoices: List[(String, String)]): Unit = {
		// The type options are disabled rather than removed, so an existing choice can still be
		// displayed.
		if (chainChoices.nonEmpty) {
			enableOption(typeField, ChainType, true)
			setOptions(chainField, chainChoices)
		} else
			enableOption(typeField, ChainType, false)

		if (smChoices.nonEmpty) {
			enableOption(typeField, StateMachineType, true)
			setOptions(smField, smChoices)

			onSMChange()						// force state load
		} else
			enableOption(typeField, StateMachineType, false)
	}

	def stateMachineChoices: List[(String, String)] = {
		// Each pair is (displayed text, option value), so machines are listed by name and stored
		// by id.
		buildStateMachineInfo.map(i => i.name.value -> i.id.value)
	}

	def stateMachineStateChoices(stateMachineId: StateMachineId): List[(String, String)] = {
		if (stateMachineId.value.isEmpty)
			Nil
		else
			// The list is rebuilt from the current state on every call, which excludes the focused
			// machine.
			buildStateMachineInfo
				.find(_.id == stateMachineId)
				.map(_.states.map(state => state.label -> state.id.value.toString))
				.getOrElse(Nil)
	}

	def buildStateMachineInfo: List[StateMachineInfo] = {
		val focused = WebApplication.currentState.focusedId

		// the focused state machine is not offered as a guard target
		WebApplication.currentState.workflow.stateMachines
			.map(StateMachineInfo(_))
			.filterNot(i => i.id == focused)
	}

	def enableOption(select: JQuery, value: String, yesNo: Boolean): Unit = {
		// The value is placed in an exact-match attribute selector.
		val option = select.find(s"""option[value="$value"]""")
		if (yesNo)
			option.removeAttr("disabled")
		else
			option.attr("disabled", true)
	}

	def selectedOptionValue(select: JQuery): String = {
		val option = select.find("""option:selected""")
		option.valueString
	}

	def setTypeInvalid(invalid: Boolean): Unit = {
		setInvalid(typeField, invalid)
		setInvalid(chainField, invalid)
		setInvalid(smField, invalid)
		setInvalid(smStateField, invalid)
	}

	def setInvalid(sel: JQuery, invalid: Boolean): Unit = {
		if (invalid)
			sel.addClass("invalid-input")
		else
			sel.removeClass("invalid-input")
	}

	/**
	 * Example: with v "7" and key Some("Review"), if no option has value "7" the read-back
	 * differs. A hidden "Review" option is then prepended and selected, and the dropdown is
	 * flagged invalid.
	 */
	def setValue(sel: JQuery, v: String, key: Option[String] = None): Unit = {
		val k = key.getOrElse(v)
		sel.value(v)
		val s = sel.valueString
		if (s != v) {
			$("<option style='display:none; color: red'></option>")
				.text(k)
				.prependTo(sel)
			sel.value(k)

			sel.addClass("invalid-input")
			// Unbinding before binding keeps invalidRemover attached at most once across repeated
			// loads.
			sel.off("change", invalidRemover)
			sel.on("change", invalidRemover)
		}
	}
}

object OnGuardProperty {

	/**
	 * Both apply overloads take the sheet implicitly and forward to the matching constructor.
	 */
	def apply(label: String, lens: POptional[Json, Json, Condition, Condition])(implicit ps: PropertySheet): Property = {
		new OnGuardProperty(ps, label, lens)
	}

	def apply(label: String, loadFN: Json => Condition, saveFN: (Condition, Json) => Json)(implicit ps: PropertySheet): Property = {
		new OnGuardProperty(ps, label, loadFN, saveFN)
	}

	/*
			Internal model for the state machines
	 */

	case class StateMachineInfo(id: StateMachineId, name: StateMachineName, states: List[State])

	object StateMachineInfo {
		/**
		 * Keeps only the id, the name and the graph nodes, which are the data the dropdowns need.
		 */
		def apply(sm: StateMachine): StateMachineInfo = apply(sm.id, sm.name, sm.graph.nodes.toList)
	}
}
