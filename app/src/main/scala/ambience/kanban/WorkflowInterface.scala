/*
 * Builds kanban boards from workflow definitions stored in MongoDB and passes kanban actions on to
 * the workflow engine. A workflow document is checked against the user's access filter and decoded
 * into its state machine graphs. The machine named "Kanban" supplies the columns: its leaf states
 * become columns, and its outgoing edges become allowed drag targets. Instance records from the
 * graph's database and collection are then matched to their current node and added as items to
 * that node's column. Creating a form and dragging an item send events through the workflow API,
 * and a successful drag rebuilds the columns.
 */
package ambience
package kanban
import module._, UserDB.User
import api.Workflow, Workflow.{ FailureResult, WorkflowId, WorkflowInstanceId }
import codex.URFilter
import kanban.management.{ BuildFormAndWorkflowChoices, Collections }, Collections._
import monix.eval._
import monix.reactive._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson._
import org.mongodb.scala.model.Filters, Filters._

import com.alvator.arch.{ Elixir, LoggingHelper2 }
import com.alvator.codex.CodexFilter._

import io.circe._, io.circe.generic.auto._

import cats.data.EitherT
import cats.implicits._

object WorkflowInterface extends LoggingHelper2 {
  import form.designer.WorkflowIntegration

  final case class StateMachineNames(stateMachines: List[SMName])
  final case class SMName(name: String)

  final case class StateMachineGraphs(
    database: String,
    collection: String,
    stateMachines: List[SMNameGraph]
  )
  final case class SMNameGraph(id: String, name: String, graph: SMGraph)
  final case class SMGraph(nodes: List[SMNode], edges: List[SMEdge])
  final case class SMNode(id: Int, label: String, stateType: Option[Json], superState: Option[Int])
  final case class SMEdge(from: Int, to: Int, label: String, event: Option[String]) {
    /**
     * Falls back to the label when no event is set, so an edge labelled "kanbanMove" with event
     * None fires "kanbanMove".
     */
    lazy val actualEvent = event getOrElse label
  }

  final case class WFInstance(
    _id: String,
    workflowId: String,
    states: List[WFIState]
  )
  final case class WFIState(stateMachineId: String, nodeId: Int)

  def buildWorkflowChoices(user: User): Task[List[Choice]] =
    for {
      filter <- URFilter.accessFilterT(user)
      workflows <- Collections.workflowsT
      // Only workflows that decode and contain a "Kanban" machine become choices, and sorting
      // happens after the whole stream is collected.
      list <- (workflows findO filter filter hasKanban flatMap (BuildFormAndWorkflowChoices buildChoice _)).toListL
    } yield list sortBy (_.name)

  def hasKanban(doc: Document): Boolean =
    // A document that fails to decode is logged and treated as having no kanban, not as an error.
    io.circe.parser.decode[StateMachineNames](doc.toJson) match {
      case Right(smn) =>
        smn.stateMachines.exists(_.name == "Kanban")
      case Left(err) =>
        log.warn("Can't decode workflow " + doc("_id") + " " + err)
        false
    }

  def buildColumns(user: User, kanbanId: String, workflowId: String): Task[Option[KanbanColumns]] =
    for {
      filter <- URFilter.accessFilterT(user)
      workflows <- Collections.workflowsT
      // The id match is combined with the access filter, so a workflow the user cannot see yields
      // None, just like a missing one.
      reply <- (workflows findO (And(Eq("_id", BsonString(workflowId)), filter))).firstOptionL.flatMap[Option[KanbanColumns]] {
        case None =>
          Task.now(None)
        case Some(wf) =>
          buildColumns(kanbanId)(wf)
      }
    } yield reply

  def buildColumns(kanbanId: String)(wf: Document): Task[Option[KanbanColumns]] = {
    io.circe.parser.decode[StateMachineGraphs](wf.toJson) match {
      case Right(graphs) =>
        buildColumns(kanbanId, graphs)
      case Left(err) =>
        log.warn("Can't decode workflow graph " + wf("_id") + " " + err)
        Task.now(None)
    }
  }

  def buildColumns(kanbanId: String, graphs: StateMachineGraphs): Task[Option[KanbanColumns]] =
    graphs.stateMachines find (_.name == "Kanban") match {
      case None =>
        Task.now(None)
      case Some(ng) =>
        val emptyCols = buildColumns(ng.graph)
        // The fold over the Observable emits one KanbanColumns after all records are consumed, and
        // firstOptionL reads it. Records that buildItem rejects leave the columns unchanged.
        val itemsByColumn = loadRecords(kanbanId, graphs.database, graphs.collection).foldLeft(emptyCols) {
          case (cols, record) =>
            buildItem(ng, record) match {
              case Some((nodeId, item)) =>
                cols.addItem(nodeId, item)
              case None =>
                cols
            }
        }
        itemsByColumn.firstOptionL
    }

  def buildItem(ng: SMNameGraph, doc: Document): Option[(Int, KanbanItem)] =
    io.circe.parser.decode[WFInstance](doc.toJson) match {
      case Right(wfi) =>
        val optNode = for {
          state <- wfi.states find (_.stateMachineId == ng.id)
          node <- ng.graph.nodes find (_.id == state.nodeId)
        } yield node
        
        // An item needs all of these: a state for this machine, a matching node, a string _id, an
        // elxPublic document and a kanbanLabel. Class and style default to "".
        for {
          node <- optNode
          formId <- doc.get[BsonString]("_id") map { _.getValue }
          elxPublic <- doc.get[BsonDocument]("elxPublic") map (Document(_))
          label <- elxPublic.get[BsonString]("kanbanLabel") map { _.getValue }
          clsName = elxPublic.get[BsonString]("kanbanClass") map { _.getValue } getOrElse ""
          style = elxPublic.get[BsonString]("kanbanStyle") map { _.getValue } getOrElse ""
        } yield {
          (node.id, KanbanItem(label, clsName, style, formId))
        }

      case Left(err) =>
        log.warn("Can't decode workflowInstance " + doc("_id") + " " + err)
        None
    }

  def buildColumns(graph: SMGraph): KanbanColumns = {
    // Edges leaving node 0 give start events keyed by target node. For example, edge 0→3 with
    // event "kanbanNew" gives column 3 the start event "kanbanNew". If several edges from 0 share
    // a target, toMap keeps the last one.
    val startColumnsMap = (graph.edges filter (_.from == 0) map { e => (e.to, e.actualEvent) }).toMap

    val superStates = graph.nodes flatMap (_.superState)
    // Leaves are nodes without a stateType that no node names as its superState.
    val leaves = graph.nodes filter (_.stateType.isEmpty) filterNot (superStates contains _.id)
    val columns = leaves map { leaf =>
      // Edges are grouped by target so that each target column gets at most one drag event from
      // constrainTo.
      val transitionsGroups = graph.edges filter (_.from == leaf.id) groupBy (_.to)
      val transitionsTo = transitionsGroups flatMap constrainTo
      KanbanColumn(leaf.id, leaf.label, startColumnsMap get leaf.id, transitionsTo)
    }
    KanbanColumns(columns)
  }

  /**
   * Example: target 5 reached by "approve" and "kanbanApprove" gives (5, "kanbanApprove"). Two
   * edges starting with "kanban" give no transition.
   */
  def constrainTo(pair: (Int, List[SMEdge])): Option[(Int, String)] =
    pair._2 match {
      case Nil =>
        None
      case head :: Nil =>
        Some(pair._1, head.actualEvent)
      case _ =>
        constrainList(pair._2) map { choice => (pair._1, choice.actualEvent) }
    }

  // Several edges to the same target: usable only if exactly one of them has a "kanban" event
  def constrainList(choices: List[SMEdge]): Option[SMEdge] = {
    choices filter (_.actualEvent startsWith "kanban") match {
      case Nil =>
        None
      case head :: Nil =>
        Some(head)
      case _ =>
        None
    }
  }

  def loadRecords(kanbanId: String, database: String, collection: String): Observable[Document] = {
    log.info("Loading records for " + kanbanId + " from " + database + " " + collection)
    // The workflow's database is a MongoDB pool id (elixir.data.mongodb), as the workflow engine reads it.
    val cltn = workflow.MongoHelper.getCollection(database, collection)
    // Records without elxPublic.kanbanId are included too, but records tagged with a different
    // kanban are excluded.
    cltn findO or(exists("elxPublic.kanbanId", false), Filters.eq("elxPublic.kanbanId", kanbanId))
  }

  def createForm(user: User, kanbanId: String, workflowId: String, eventName: Workflow.EventName): Task[Either[String, Json]] = {
    val createEvent = Json.obj("kanbanId" -> Json.fromString(kanbanId))
    
    val result = for {
      // The create failure is mapped to its message so both steps share a String Left. loadPublic
      // runs only after creation succeeds, using the new instance id.
      success <- EitherT(api.sendCreate(user, WorkflowId(workflowId), Workflow.Event(eventName, createEvent)) map { _.left.map(_.msg) })
      formInfo <- EitherT(WorkflowIntegration.loadPublic(user, workflowId, success.id))
    } yield formInfo
    
    result.value
  }

  def getForm(user: User, workflowId: String, workflowInstanceId: String): Task[Either[String, Json]] =
    WorkflowIntegration.loadPublic(user, workflowId, workflowInstanceId)

  def drag(user: User, dragInfo: DragInfo): Task[Either[String, KanbanColumns]] = {
    val wf = WorkflowId(dragInfo.workflowId)
    val wfi = WorkflowInstanceId(dragInfo.workflowInstanceId)
    val event = Workflow.Event(Workflow.EventName(dragInfo.eventName))

    // Columns are rebuilt only after the event succeeds. If the workflow is then missing or has no
    // Kanban machine, the result is Left "Can't build columns".
    api.sendEvent(user, wf, wfi, event) flatMap {
      case Right(v) =>
        log.info("drag event completed, building columns")
        buildColumns(user, dragInfo.kanbanId, dragInfo.workflowId) map {
          case Some(cols) => Right(cols)
          case None => Left("Can't build columns")
        }
        
      case Left(FailureResult(err)) =>
        log.error("Error in drag handling for event " + dragInfo.eventName + ": " + FailureResult(err))
        Task.now(Left(err))
    }
  }

  /**
   * The lazy val defers looking up the Workflow service until its first use.
   */
  lazy val api = Elixir.get[Workflow]
}
