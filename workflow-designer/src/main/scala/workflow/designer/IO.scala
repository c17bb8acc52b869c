/*
 * Client-side HTTP calls for the workflow designer: saving a workflow's state machines as JSON,
 * adding a recent-file entry, and loading a workflow or its ETL chain set. Save and recent-file
 * calls return Futures on the shared execution context. The two loaders return monix Tasks that
 * yield an Either, and the chain-set loader turns each failure into an alert plus an empty set.
 */
package workflow.designer

import com.alvator.arch._
import com.alvator.jquery.{Alert, CrustExecutionContext}
import io.circe.generic.auto._
import io.circe.generic.semiauto._
import io.circe.syntax._
import io.circe.{Encoder, Json}
import io.circe.parser._
import monix.eval.Task
import org.scalajs.dom.FormData
import org.scalajs.dom.XMLHttpRequest
import workflow.model.{ETLChainSet, StateMachine, Workflow}

import scala.concurrent.{ExecutionContext, Future}

object IO {

  implicit val encode: Encoder[Workflow] = deriveEncoder[Workflow]

  /**
   * Implicit context on which the Future map and foreach calls below run.
   */
  implicit val exeCxt: ExecutionContext = CrustExecutionContext.global

  def addRecentFile(workflow: Workflow): Future[Unit] = {
    val form = new FormData()
    form.append("label", workflow.name)
    // The entry links to workflow/<_id>/index.html, so id abc gives workflow/abc/index.html.
    form.append("url", "workflow/"+workflow._id+"/index.html")
    Ajax.post("service-chooser/add-recent-file", form).map(_ => ())
  }

  def postWorkflow(workflowId: String, stateMachines: List[StateMachine]): Unit = {
    doPostWorkflow(workflowId, stateMachines).map { xhr =>
      println(s"status:${xhr.status}")
      // Statuses below 300 count as success and any other status gets an error alert; a failed
      // Future is alerted separately by the handler below.
      if (xhr.status < 300)
        Alert.info("Workflow Saved")
      else
        Alert.error(s"Save failed: ${xhr.status}")
    }.failed.foreach(e => Alert.error(s"Save failed: ${e.getMessage}"))
  }

  def doPostWorkflow(workflowId: String, stateMachines: List[StateMachine]): Future[XMLHttpRequest] = {
    // The body is {"_id": id, "stateMachines": [...]}, sent compactly via noSpaces.
    val json = Json.obj(("_id", Json.fromString(workflowId)), ("stateMachines",  stateMachines.asJson ))
    val data: Ajax.InputData = json.noSpaces
    val headers: Map[String, String] = Map("Content-Type" -> "application/json")
    Ajax.post("workflow/wf", data = data, headers = headers)
  }

  def getWorkflowT(workflowId: String): Task[Either[LogMessage, Workflow]] = {
    // The id is appended to the query string as given, without encoding.
    Ajax.getT("workflow/wf?id=" + workflowId).map {
      case AjaxSuccess(response) =>
        decode[Workflow](response.responseText) match {
          case Right(wf) => Right(wf)
          // Decode errors and load failures both become Left error messages, and nothing is
          // alerted here.
          case Left(err) => Left(LogMessage.Error("Can't read Workflow " + err))
        }

      case err: AjaxFailure => Left(LogMessage.Error("Can't load Workflow " + err.show))
    }
  }

  // Failures are reported to the user and replaced by an empty chain set.
  def getChainSetT(workflowId: String): Task[Either[LogMessage, ETLChainSet]] = {
    Ajax.getT("workflow/wf/chains?id=" + workflowId).map {
      case AjaxSuccess(response) =>
        decode[ETLChainSet](response.responseText) match {
          case Right(cs) => Right(cs)
          case Left(err) =>
            Alert.error("Can't read ETLChainSet " + err)
            Right(ETLChainSet("", "", List()))
        }
      case err: AjaxFailure =>
        Alert.error("Can't load ChainSet: " + err.show)
        Right(ETLChainSet("", "", List()))
    }
  }
}
