/*
 * Runs named ETL chains from the workflow's chainset against the current workflow-instance state
 * to carry out actions and test conditions. The entry, exit and transition hooks all hand off to
 * run, which sends the state to the ChainRunner as one Document and turns the output documents
 * back into JSON state. isTrue either runs a chain and checks its first output, or compares a
 * state-machine node id with the one in the state.
 */
package ambience.workflow.engine

import WorkflowExecutor.Context
import ambience.api.ChainRunner.{ChainIdSpec, ChainSpec}
import ambience.api.ChainRunner
import com.alvator.arch.{Elixir, LoggingHelper2}
import io.circe.parser._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.Document
import workflow.model._

class ChainExecutor extends WorkflowExecutor with LoggingHelper2 {

  /**
   * Lazy, so the ChainRunner is fetched from Elixir only when a chain first runs.
   */
  lazy val runner: ChainRunner = Elixir.get[ChainRunner]

  override def runOnExit(a: Action)(cxt: Context): Task[Either[String, Json]] =
    run(a, cxt, "runOnExit")

  override def runOnTransition(a: Action)(cxt: Context): Task[Either[String, Json]] =
    run(a, cxt, "runOnTransition")

  override def runOnEntry(a: Action)(cxt: Context): Task[Either[String, Json]] =
    run(a, cxt, "runOnEntry")

  override def isTrue(condition: Condition)(cxt: Context): Task[Either[String, Boolean]] =
    condition match {
      case ETLChainCondition(chainName) =>
        log.info(s"${cxt.id.value.take(8)} isTrue executing chain: $chainName")
        val spec: ChainSpec = buildChainSpec(cxt, chainName)
        runner.runChain(cxt.user, spec, Observable.now(Document(cxt.wfiState.noSpaces)))
          .firstOptionL.map {
          // Only the first output counts: {_id, _elxIdx} alone gives false, any other field gives
          // true.
          case Some(s) => Right((s -- Set("_id", "_elxIdx")).nonEmpty)
          case None => Right(false)
        }

      case cond: WorkflowStateCondition =>
        JsonUtils.getCurrentStateMachineNodeId(cxt.wfiState, cond.id) match {
          case Left(msg) =>
            log.error(s"${cxt.id.value.take(8)} Problem getting current stateMachine NodeId: ${cond.toString}, $msg")
            Task.now(Left(msg))
          case Right(stateMachineNodeId) =>
            val nodeState = (if (cond.nodeId == stateMachineNodeId) true else false)
            Task.now(Right(nodeState))
        }
      // Any other condition type is false.
      case _ => Task.now(Right(false))
    }

  def run(a: Action, cxt: Context, mode: String): Task[Either[String, Json]] = a match {
    case ETLChainAction(chainName) =>
      log.info(s"${cxt.id.value.take(8)} $mode executing chain: $chainName")
      val spec: ChainSpec = buildChainSpec(cxt, chainName)

      // With _elxIdx removed, one output becomes the new state and several become a JSON array; no
      // output, or JSON that fails to parse, keeps the state unchanged.
      runner.runChain(cxt.user, spec, Observable.now(Document(cxt.wfiState.noSpaces))).map(stripElxIdx).toListL.map {
        case Nil      => Right(cxt.wfiState)
        case s :: Nil => Right(parse(s.toJson).getOrElse(cxt.wfiState))
        case ss       => Right(parse(ss.map(_.toJson()).mkString("[", ",", "]")).getOrElse(cxt.wfiState))
      }
    // Non-chain actions pass the state through unchanged.
    case _ => Task.now(Right(cxt.wfiState))
  }

  def buildChainSpec(cxt: Context, chainName: String): ChainSpec =
    ChainIdSpec(cxt.workflow.chainsetId.value, chainName)

  def stripElxIdx(doc: Document): Document = doc.filterNot(_._1 == "_elxIdx")
}
