/*
 * Drives the workflow designer client by holding one ClientState and publishing each change to the
 * frame panels. State changes go through updateState, which stamps a timestamp and passes the
 * state to the auto-save manager, or through updateStateSilently, which clears the timestamp and
 * does not. Both run the result through fixStateMachine, so workflow-state guards always show
 * current machine names and node labels. Commands run directly when silent and through the command
 * manager otherwise. Saving posts the state machines and sets the saving flag around the request.
 */
package workflow.designer

import ambience.arch._
import com.alvator.arch.cmd.CommandManager
import com.alvator.jquery.CrustExecutionContext
import com.alvator.ui.WebApp
import com.alvator.jquery.Alert
import brarotra.NodeId
import workflow.designer.commands.Command
import workflow.model._

import scala.concurrent.ExecutionContext

object WebApplication
  extends CommandManager
    with WebApp[Unit, ClientState, ClientAction] {

  /**
   * Lookup entry used when refreshing guards: a machine's id, its name, and a map from each node
   * id to that node's label.
   */
  case class FixInfo(id: StateMachineId, name: StateMachineName, idLabel: Map[NodeId, String])

  object FixInfo {
    /**
     * Keys the entries by machine id; if two machines share an id, toMap keeps the later one.
     */
    def buildMap(clientState: ClientState): Map[StateMachineId, FixInfo] = {
      clientState.workflow.stateMachines.map { sm =>
        sm.id -> FixInfo(
          sm.id,
          sm.name,
          sm.graph.nodes.map { n =>
            n.id -> n.label
          }.toMap
        )
      }.toMap
    }
  }

  implicit val exeCxt: ExecutionContext = CrustExecutionContext.global
  /**
   * Receives each stamped state from updateState and is given autoSave as its callback.
   */
  val autoSaveManager = new AutoSaveManager(100, 250, autoSave)

  private var state: ClientState = ClientState.defaultState
  private var chainset: ETLChainSet = _

  /**
   * These lazy values are computed once, on first access, so they reflect whatever workflow owner
   * is in state at that moment.
   */
  lazy val isOwner =
    state.workflow.owner == ambience.frame.Global.elx.parameters.userid

  lazy val hasEditPrivilege = ambience.frame.Global.elx.parameters.privileges
    .contains("mod-workflow-edit")

  lazy val isEditAllowed = hasEditPrivilege && isOwner

  /**
   * Fetches the chain set, then the workflow, stopping at the first failure. The chain set is
   * stored before run(wf) and before the header panel receives it.
   */
  def run(workflowId: String) = (for {
    cs <- EitherTELM(IO.getChainSetT(WorkflowId(workflowId)))
    wf <- EitherTELM(IO.getWorkflowT(WorkflowId(workflowId)))
  } yield {
    chainset = cs
    run(wf)
    Frame.leftTop.setChainset(chainset)
  }).value

  /**
   * Installs the workflow silently, with fresh mementos, and selects the first state machine, or
   * an empty id if there is none.
   */
  def run(wf: Workflow): Unit = {
    IO.addRecentFile(wf)
    updateStateSilently { cs =>
      val map = buildMementos(wf)
      val id = wf.stateMachines.headOption
          .map(sm => sm.id).getOrElse(StateMachineId(""))
      fixStateMachine(cs.copy(
        workflow = wf,
        info = map,
        selected = id
      ))
    }

    Frame.header.setTitle(wf.name)
  }

  def buildMementos(wf: Workflow): Map[StateMachineId, StateMachineMemento] =
    wf.stateMachines.map { sm =>
      sm.id -> StateMachineMemento(SelectionInfo(), sm.initZoom)
    }.toMap

  def executeCommand(cmd: Command): Unit = executeCommand(_ => Some(cmd))

  /**
   * The function sees the current state and may decline by returning None.
   */
  def executeCommand(fn: ClientState => Option[Command]): Unit = {
    fn(state).foreach { cmd =>
      if (cmd.silent) cmd.doIt() else doIt(cmd)
    }
  }

  def executeCommandAndSave(fn: ClientState => Option[Command]): Unit = {
    fn(state).foreach { cmd =>
      if (cmd.silent) cmd.doIt() else doIt(cmd)
    }
    autoSave()
  }

  def updateState(fn: ClientState => ClientState): Unit = {
    val next = fn(state)
    state = fixStateMachine(
      next.copy(timestamp = Some(System.currentTimeMillis())))
    setState(state)
    autoSaveManager.setState(state)
  }

  def updateStateSilently(fn: ClientState => ClientState): Unit = {
    // The timestamp is cleared before fn runs, so silent updates never carry one.
    state = fixStateMachine(fn(state.copy(timestamp = None)))
    setState(state)
  }

  def action(ca: ClientAction) = ca match {
    case x => // ignore
  }

  def currentState = state

  def notifyChange(): Unit = {
    Frame.leftTop.update()
  }

  /**
   * Publishes the state field, not cs, so callers assign state first.
   */
  def setState(cs: ClientState): Unit = {
    Frame.leftTop.setState(state)
    Frame.left.setState(state)
    Frame.rightTop.setState(state)
    Frame.center.setState(state)
  }

  def autoSave(): Unit = {
    if (isEditAllowed) {
      save(auto = true)
    }
  }

  def save(auto: Boolean): Unit = if (isEditAllowed) {
    // On a manual save, the manager gets an unstamped copy of the state.
    if (!auto) autoSaveManager.setState(state.copy(timestamp = None))
    updateStateSilently(s => s.copy(saving = true))
    IO.doPostWorkflow(state.workflow._id, state.workflow.stateMachines)
        .map { xhr =>
      if (xhr.status < 300) {
        if (!auto) Alert.info("Workflow Saved")
      }
      else Alert.error("Save failed: " + xhr.status)

      // Both the success and failure paths reset saving and the timestamp.
      updateStateSilently(s => s.copy(saving = false, timestamp = None))
    }.recover { case e =>
      Alert.error("Save failed: " + e.getMessage)
      updateStateSilently(s => s.copy(saving = false, timestamp = None))
    }

  }

  /**
   * chainset stays null until run(workflowId) succeeds.
   */
  def getChains = chainset.chains

  def getChainsetName = chainset.name

  def getChainsetId = chainset.id

  // Refreshes workflow-state guards with the current state machine names and node labels
  def fixStateMachine(cs: ClientState): ClientState = {
    val lookup = FixInfo.buildMap(cs)
    val machines = cs.workflow.stateMachines.map { sm =>
      val ts = sm.graph.edges.map(fixTransition(lookup))
      // Each rewritten edge is written back into the graph in turn, starting from the original
      // graph.
      val graph = ts.foldLeft(sm.graph) { (g, t) =>
        WorkflowHelper.updateTransition(t).runS(g).value
      }
      sm.copy(graph = graph)
    }
    ClientState.updateStateMachines(cs, machines)
  }

  def fixTransition(lookup: Map[StateMachineId, FixInfo])
      (t: Transition): Transition = {
    val guard = t.guard.map {
      // Example: a guard pointing at machine M, node N gets M's current name and N's current
      // label. If N is gone, it keeps its old label. If M is gone, the guard is left unchanged.
      case g : WorkflowStateCondition =>
        lookup.get(g.id)
            .map { info =>
              val label =
                info.idLabel.get(g.nodeId).getOrElse(g.nodeLabel)
              g.copy(name = info.name, nodeLabel = label)
            }.getOrElse(g)
      case g => g
    }
    t.copy(guard = guard)
  }
}
