/*
 * Runs workflow actions and evaluates workflow conditions by running named ETL chains. The
 * workflow instance state is serialised into a BSON document and used as the single input to a
 * chain from the workflow's chain set. Action output is turned back into Json, and condition
 * output into a boolean. Exceptions raised while running a chain become a Left holding the
 * exception message.
 */
package ambience.workflow.engine

import ambience.api.ChainRunner
import ambience.api.ChainRunner.ChainIdSpec
import ambience.etl.ETLRecord
import ambience.workflow.engine.WorkflowExecutor.Context
import cats.data.EitherT
import com.alvator.arch.{ Elixir, LoggingHelper2 }
import io.circe.Json
import io.circe.parser._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.Document
import workflow.model._

class ETLWorkflowExecutor extends WorkflowExecutor with LoggingHelper2 {

  import ETLWorkflowExecutor._

  /**
   * Lazy, so the ChainRunner is looked up on first use rather than when the executor is
   * constructed.
   */
  lazy val chainRunner: ChainRunner = Elixir.get[ChainRunner]

  def runOnExit(a: Action)(cxt: Context): Task[Either[String, Json]] = {
    log.info("runOnExit called")
    run(a, cxt)
  }

  def runOnTransition(a: Action)(cxt: Context): Task[Either[String, Json]] = {
    log.info("runOnTransition called")
    run(a, cxt)
  }

  def runOnEntry(a: Action)(cxt: Context): Task[Either[String, Json]] = {
    log.info("runOnEntry called")
    run(a, cxt)
  }

  def isTrue(condition: Condition)(cxt: Context): Task[Either[String, Boolean]] = {
    condition match {
      case ETLChainCondition(chainName) =>
        log.info(s"isTrue executing chain: $chainName")

        val result = for {
          steps    <- EitherT(buildRunRequest(cxt, chainName))
          isAction <- EitherT(runIsTrue(cxt, steps))
        } yield isAction
        result.value
      // Evaluates true only when the instance's current state-machine node for this condition's id
      // equals the condition's nodeId.
      case c: WorkflowStateCondition =>
        JsonUtils.getCurrentStateMachineNodeId(cxt.wfiState, c.id) match {
          case Left(msg) =>
            log.error(s"Problem getting current stateMachine NodeId: $c, $msg")
            Task.now(Left(msg))
          case Right(nodeId) =>
            Task.now(Right(c.nodeId == nodeId))
        }
      // Any other condition type evaluates to false.
      case _ => Task.now(Right(false))
    }
  }

  def run(a: Action, cxt: Context): Task[Either[String, Json]] = {
    a match {
      case ETLChainAction(chainName) =>
        log.info(s"run action executing chain: $chainName")

        val result = for {
          req <- EitherT(buildRunRequest(cxt, chainName))
          res <- EitherT(runAction(cxt, req))
        } yield res

        result.value
      // Any other action type leaves the workflow state unchanged and returns it as the result.
      case _ => Task.now(Right(cxt.wfiState))
    }
  }

  def runChain(cxt: Context, req: RunRequest): Observable[Document] = {
    chainRunner.runChain(cxt.user, ChainIdSpec(req.chainSetId, req.chainName), Observable(req.init))
  }

  def runIsTrue(cxt: Context, runRequest: RunRequest): Task[Either[String, Boolean]] = {
    log.info(s"Workflow Instance:${cxt.id} ETLWorkflowExecutor calling isTrue()")
    // Only the first emitted document is considered, and a chain that emits nothing counts as
    // false.
    runChain(cxt, runRequest).firstOptionL.map { docOpt =>
      log.info(s"runIsTrue result:$docOpt")
      docOpt match {
        case Some(d) => Right(isDocumentNoneEmpty(d))
        case None    => Right(false)
      }
    } onErrorRecover { case x => Left(x.getMessage) }
  }

  /**
   * True when the record has any key besides _id and _elxIdx. For example, {_id, _elxIdx} gives
   * false, and {_id, total} gives true.
   */
  def isDocumentNoneEmpty(doc: ETLRecord): Boolean = {
    val l = List("_id", "_elxIdx")
    !doc.keys.forall(elem => l.contains(elem))
  }

  def runAction(cxt: Context, runRequest: RunRequest): Task[Either[String, Json]] = {
    log.info(s"Workflow Instance:${cxt.id} ETLWorkflowExecutor calling runAction()")

    val res = for {
      docs <- runChain(cxt, runRequest).toListL
      _    <- Task { log.info(s"runAction result count:${docs.size}") }
    } yield {
      // remove _elxIdx field
      val list: List[Document] = docs.map(d => d.filterNot(e => e._1 == "_elxIdx"))
      // One document yields that object, none yields the unchanged state, and several yield a Json
      // array. If parsing fails, the result falls back to the current state.
      list match {
        case x :: Nil => Right(parse(x.toJson()).getOrElse(cxt.wfiState))
        case Nil      => Right(cxt.wfiState)
        case _        => Right(parse(list.map(d => d.toJson).mkString("[", ",", "]")).getOrElse(cxt.wfiState))
      }
    }

    res.onErrorRecover {
      case x => Left(x.getMessage)
    }
  }

  def buildRunRequest(cxt: Context, chainName: String): Task[Either[String, RunRequest]] = {
    // Compact Json text is parsed into the BSON document that seeds the chain.
    val initDoc = Document(cxt.wfiState.noSpaces)
    Task(Right(RunRequest(cxt.workflow.chainsetId.value, chainName, initDoc)))
  }
}

object ETLWorkflowExecutor {
  final case class RunRequest(chainSetId: String, chainName: String, init: Document)
}
