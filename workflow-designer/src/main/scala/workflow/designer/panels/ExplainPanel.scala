/*
 * Builds a plain-text explanation of the current workflow and shows it in a panel with copy and
 * cancel buttons. On each setState, build goes through every state machine of the workflow and
 * asks ExplainHelper.build to turn its graph into states. For each state it lists the entry and
 * exit chains, and for each transition the guard and the on-transition chain. content then writes
 * the finished text into the body div. The copy button reads that same text back out of the DOM,
 * and the cancel button returns the application to EditMode. resolveLinks can turn link markers in
 * a text into their display names.
 */
package workflow.designer.panels

import java.util.UUID

import com.alvator.ui._
import org.scalajs.dom.window
import com.alvator.arch.LoggingHelper2
import com.alvator.jquery.{Alert, Div, I18N}
import com.alvator.ui.StandardIcons.Class._
import workflow.designer._
import workflow.designer.ExplainHelper._
import workflow.model.{ETLChainCondition, StateMachineId, WorkflowStateCondition}

class ExplainPanel
  extends VPanel("explain-panel") with WebComponent[Object, ClientState, ClientAction] with LoggingHelper2 {

  /**
   * A random UUID gives each panel instance its own DOM id, which is set on the body div.
   */
  val id = "explain-editor-" + UUID.randomUUID().toString

  val header = new FixedPanel("explain-header elx-panel").appendTo(this)

  Div().text(I18N.lookup("Explain.ExplainWorkflow")).appendTo(header.div)
  Div("spacer").appendTo(header.div)

  val copyBtn = new ElxIcon(Copy, I18N.lookup("Explain.CopyToClipboard")).appendTo(header.div)
  copyBtn.div.css("margin-right", "0.4rem")
  // The trailing underscore turns the method into a function value, so copy runs on each click
  // rather than once here.
  copyBtn.click {
    copy _
  }

  val cancelBtn = new ElxIcon(Cancel, I18N.lookup("UI.Cancel")).appendTo(header.div)
  cancelBtn.click {
    cancel _
  }

  val body = new FixedPanel("explain-body").appendTo(this)
  body.div.attr("id", id)

  /**
   * Holds the last state passed to setState and is null until the first call.
   */
  private[this] var currentState: ClientState = _

  /** Update the component based upon the ClientState */
  override def setState(cs: ClientState): Unit = {
    currentState = cs
    val s: String = build(cs)
    content(Some(s))
  }

  private def init(): Unit = {
  }

  /**
   * The text starts with a blank line, then a line for the workflow name and a line for the chain
   * set name, then the sections for each state machine joined by newlines.
   */
  def build(cs: ClientState): String = {
    val s1 = s"\n${I18N.lookup("Explain.Workflow")}: ${cs.workflow.name}\n"
    val s2 = s"${I18N.lookup("Explain.WorkflowChainSet")}: ${WebApplication.getChainsetName}\n"
    val str = cs.workflow.stateMachines.map(sm => buildStateMachine(sm)).mkString("", "\n", "")
    s1 + s2 + str
  }

  def buildStateMachine(sm: workflow.model.StateMachine): String = {

    val builder = new StringBuilder
    builder.append(s"\n${I18N.lookup("Explain.StateMachine")}: ${sm.name}\n")
    val ss: Seq[State] = ExplainHelper.build(sm.graph)
    // The map is used only for its appends to builder, and its result is dropped.
    ss.map { s =>
        builder.append(s"\n\n${I18N.lookup("Explain.State")}: ${s.label}")
        s.onEntry foreach { g =>
          builder.append(s"\n${stateIdentifier(sm.id, s, "OnEntry")} execute chain ${g.chainName}")
        }
        s.onExit foreach { g =>
          builder.append(s"\n${stateIdentifier(sm.id, s, "OnExit")} execute chain ${g.chainName}")
        }
        def transition(t: Transition): Unit = {
          builder.append(s"\n${I18N.lookup("Explain.Transition")}: ${t.label}")
          t.guard foreach { g =>
            // ETLChainCondition and WorkflowStateCondition each get their own wording, and any
            // other condition gives an empty string, so its line reads just "Guard ".
            def onGuard(c: workflow.model.Condition) = {
              c match {
                case condition: ETLChainCondition =>
                  s"execute chain ${condition.chainName}"
                case condition: WorkflowStateCondition =>
                  s"check State Machine ${condition.name} for state ${condition.nodeLabel}"
                case _ => ""
              }
            }

            builder.append(s"\n${transitionIdentifier(sm.id, s, t, "Guard")} ${onGuard (g)}")
          }
          t.onTransition foreach { g =>
            builder.append(s"\n${transitionIdentifier(sm.id, s, t, "OnTransition")} execute chain ${g.chainName}")
          }
          builder.append(s"\n${I18N.lookup("Explain.EndTransition")}\n")
        }
        s.transitions foreach { t =>
          transition(t)
        }
        // Each transition block already ends with a newline, so one is added here only when there
        // are none, which keeps EndState on its own line.
        if (s.transitions.isEmpty) builder.append("\n")
        builder.append(s"${I18N.lookup("Explain.EndState")}\n")
    }
    builder.mkString
  }

  /**
   * Finds the first prefix followed by "[", and the next "]" after it, then splits what is inside
   * on commas. Example: in "a #STATE_LINK[sm1,s2,Idle]", start is 2, end is 25 and the values are
   * sm1, s2 and Idle.
   */
  def getInfo(text: String, prefix: String) = {
    val start = text.indexOf(prefix + "[")
    val end = text.indexOf("]", start)
    val identifier = text.substring(start, end + 1).replace(prefix + "[", "").replace("]", "")
    val valuesArr = identifier.split(",")
    (start, end, valuesArr)
  }

  /**
   * Replaces the characters from start through end, both included, with name.
   */
  def getUpdatedHtml(text: String, start: Int, end: Int, name: String) = {
    text.substring(0, start) + name + text.substring(end + 1, text.length)
  }

  /**
   * Each call replaces one marker and then recurses until no marker is left. All state links are
   * resolved before any transition link. A state link is replaced by its third value and a
   * transition link by its fourth; for example "#STATE_LINK[sm1,s2,Idle]" becomes "Idle".
   */
  def resolveLinks(text: String): String = {
    if (text.contains("#STATE_LINK")) {
      (getInfo(text, "#STATE_LINK") match {
        case (start, end, valuesArr) =>
          val smKey = StateMachineId(valuesArr(0))
          val stateId = valuesArr(1)
          val name = valuesArr(2)
          val updatedHtml = getUpdatedHtml(text, start, end, name)
          resolveLinks(updatedHtml)

      })
    } else if (text.contains("#TRANSITION_LINK")) {
      (getInfo(text, "#TRANSITION_LINK") match {
        case (start, end, valuesArr) =>
          val smKey = StateMachineId(valuesArr(0))
          val transId = valuesArr(2)
          val name = valuesArr(3)
          val updatedHtml = getUpdatedHtml(text, start, end, name)
          resolveLinks(updatedHtml)

      })
    } else text

  }

  /**
   * Both identifiers return only fnName, so the lines read, for example, "OnEntry execute chain
   * X".
   */
  def stateIdentifier(id: StateMachineId, s: State, fnName: String) = fnName
  def transitionIdentifier(id: StateMachineId, s: State, t: Transition, fnName: String) = fnName

  /**
   * With None the body keeps its old text. The text is set as plain text, so any markup in it is
   * shown literally.
   */
  def content(content: Option[String]): Unit = {
    content foreach { c =>
      body.div.text(c)
    }
  }

  def cancel(): Unit = {
    WebApplication.updateStateSilently(cs => cs.copy(mode = EditMode))
  }

  def copy(): Unit = {
    val all = body.div.text()
    // The alert is raised right after the clipboard write is requested.
    window.navigator.clipboard.writeText(all)
    Alert.info(I18N.lookup("Explain.Copied"))
  }

}
