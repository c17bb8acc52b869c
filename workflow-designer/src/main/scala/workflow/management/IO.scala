/*
 * Wraps the designer's HTTP calls to the workflow endpoints: creating, saving, loading, deleting,
 * restoring, listing and downloading workflows, and fetching database definitions and chainset
 * lists. Most calls return monix Tasks from postT or getT, whose AjaxSuccess or AjaxFailure result
 * is matched. Only load returns a Future, from get, with exceptions recovered. Replies are parsed
 * with circe. create and load report failures as Left, while the list loaders log them, usually
 * alert through error, and fall back to an empty value.
 */
package workflow.management

import com.alvator.jquery.Alert.error
import com.alvator.jquery.CrustExecutionContext
import com.alvator.jquery.Form
import com.alvator.arch.Ajax._
import com.alvator.arch._
import com.alvator.ui.Workgroup.{getValue => currentWorkgroup}
import monix.eval._
import org.querki.jquery._

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.language.postfixOps

object IO {
  import workflow.model.Model._
  import WorkflowPanel._

  /**
   * Supplies the context for the Future map and recover in load.
   */
  implicit val exeCxt: ExecutionContext = CrustExecutionContext.global

  val ContentTypeJson = Map("Content-Type" -> "application/json")
  // Characters that may not appear in a workflow name
  val DisallowedNameChars = "/\\|\t\n?*#;`'\"".toSet
  /**
   * True for an empty name or one with any listed character, so "a/b" is rejected and "ab"
   * accepted.
   */
  def invalidName(name: String) =
    name.isEmpty || name.exists(DisallowedNameChars contains _)

  def create(name: String, copyFrom: String, database: String, collection: String, chainset: String): Task[Either[String, Workflow]] = {
    import io.circe._
    import parser._

    // When no workgroup is current, workgroupId is sent as an empty string.
    val request = Json.fromFields(
      List(
        "name" -> Json.fromString(name),
        "copyFrom" -> Json.fromString(copyFrom),
        "database" -> Json.fromString(database),
        "collection" -> Json.fromString(collection),
        "chainsetId" -> Json.fromString(chainset),
        "workgroupId" -> Json.fromString(currentWorkgroup map {_.id} getOrElse "")
      )
    )
    postT("workflows/add", Some(request.noSpaces), ContentTypeJson) map {
      case AjaxSuccess(reply) =>
        // A successful request whose body fails to parse still yields Left, with the HTTP status
        // and parse error in the message.
        parse(reply.responseText) match {
          case Right(json) =>
            Right(Workflow(json))
          case Left(err) =>
            val msg = s"Error parsing response ${reply.status} $err"
            println(msg)
            Left(msg)
        }

      case f: AjaxFailure =>
        Left(f.show)
    }
  }

  def save(json: String): Task[Unit] =
    postT("workflows/data", Some(json), ContentTypeJson) map {
      case AjaxSuccess(_) =>
        ()

      case f: AjaxFailure =>
        // A failed save only raises an alert; the Task still completes with Unit.
        error(s"Can't save: ${f.show}")
    }

  def load(id: String): Future[Either[IOCode, Workflow]] = {
    import io.circe._
    import parser._

    // A parse failure and a failed request both end as Left(MarshallingError), so callers cannot
    // tell them apart.
    get(s"workflows/data/$id") map { reply =>
      parse(reply.responseText) match {
        case Right(json) =>
          Right(Workflow(json))
        case Left(err) =>
          println(s"Error parsing response ${reply.status} $err")
          Left(MarshallingError)
      }
    } recover {
      case e: AjaxException =>
        println(s"${e.xhr.status}: ${e.xhr.responseText}")
        Left(MarshallingError)

      // Any other exception is likewise turned into MarshallingError rather than failing the
      // Future.
      case _ =>
        Left(MarshallingError)
    }
  }

  def delete(id: String): Task[Unit] =
    // void drops the reply, so the Task only signals completion.
    postT(s"workflows/data-delete/$id") void

  def undelete(id: String): Task[Unit] =
    postT(s"workflows/data-undelete/$id") void

  def loadWorkflows(): Task[List[Workflow]] = {
    import io.circe._
    import parser._

    getT("workflows/data") map {
      case AjaxSuccess(reply) =>
        decode[List[Json]](reply.responseText) match {
          case Right(list) =>
            list map { json => Workflow(json) }
          case Left(err) =>
            println(s"Error decoding workflows ${err.toString}")
            error("Can't load workflows")
            Nil
        }

      case f: AjaxFailure =>
        error(s"Can't load: ${f.show}")
        Nil
    }
  }

  def download(id: String): Unit = {
    // Removing the previous form keeps a single #download-form in the page before a new hidden GET
    // form opens the download in a new tab.
    $("#download-form").remove()
    val form = Form("GET", s"workflows/data-download/$id").attr("id", "download-form").attr("target", "_blank").css("display", "none").appendTo($("body"))
    form.submit()
  }

  def loadDBDefinitions(): Task[Map[String, List[String]]] = {
    import io.circe._
    import parser._

    getT("workflows/dbdef") map {
      case AjaxSuccess(reply) =>
        decode[Map[String, List[String]]](reply.responseText) match {
          case Right(m) =>
            m
          case Left(err) =>
            println(s"Error decoding dbmap ${err.toString}")
            error("Can't load DB Definitions")
            Map.empty[String, List[String]]
        }

      case f: AjaxFailure =>
        error(s"Can't load DB Definitions: ${f.show}")
        Map.empty[String, List[String]]
    }
  }

  def loadChainsets(wfId: String): Task[Map[String, String]] = {
    import io.circe._
    import parser._

    getT(s"workflows/$wfId/chainsets") map {
      case AjaxSuccess(reply) =>
        decode[Map[String, String]](reply.responseText) match {
          case Right(m) =>
            m
          case Left(err) =>
            println(s"Error decoding chainsets list `${err.toString}")
            error("Can't load chainset list")
            Map.empty[String, String]
        }

      case f: AjaxFailure =>
        error(s"Can't load chainset list: ${f.show}")
        Map.empty[String, String]
    }
  }

  def loadChainsetsForWorkgroup(wgId: String): Task[Map[String, String]] = {
    import io.circe._
    import parser._

    getT(s"workflows/chainsets?wg=$wgId") map {
      case AjaxSuccess(reply) =>
        decode[Map[String, String]](reply.responseText) match {
          case Right(m) =>
            m
          case Left(err) =>
            println(s"Error decoding chainsets list ${err.toString}")
            error("Can't load chainset list")
            Map.empty[String, String]
        }

      // Unlike the other loaders, this failure is only logged, with no alert shown.
      case f: AjaxFailure =>
        println(s"Error fetching chainsets list ${f.show}")
        Map.empty[String, String]
    }
  }
}
