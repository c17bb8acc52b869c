/*
 * Serves a kanban board web client over HTTP routes, each (apart from the code loader's) wrapped
 * by withModUser so its handler receives the current User. Path segments are pulled out by
 * GravityHelper.seg1/seg2/seg3, and the work is handed to WorkflowInterface or KanbanManager,
 * whose Option or Either results become GravityResponse values through the small converters at the
 * end. The index page and launcher script embed the board id from the path, first reduced by
 * safeId, into the JSLogic template. Form order is written straight to the kanban collection under
 * the user's access filter.
 */
package ambience
package kanban
package board

import api._
import codex._
import gravity._
import module._
import UserDB.User
import ambience.kanban.management.KanbanManager
import com.alvator.api._
import com.alvator.arch._
import com.alvator.arch.param._
import com.alvator.codex.{CodexFilter, CodexUpdate}
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import com.alvator.gravity.Gravity._
import com.alvator.mongodb.MongoDB
import com.alvator.webserver._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval._

import org.{mongodb => mongo}
import mongo.scala.bson.BsonArray
import mongo.scala.bson.BsonString

class KanbanBoardModule(projectConfig: ProjectConfig, val mongoDB: MongoDB,
                        val auditAppender: AuditAPI.AuditAppender)
      extends Module with LoggingHelper2
{
   val id = "kanban-board"
   val name = "Kanban Board"
   val url = ""

   lazy val codeLoaderOptions = new CodeLoader.Options {
      def WebScript = "js/elx-kanban-client-fastopt.js"
      def WebRootDir = projectConfig.WebRootDir
   }

   lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

   /**
    * The ${...} placeholders are filled by substitute from a lookup function; kanbanId comes from
    * this module, the rest from RouteHelper.lookup.
    */
   val JSLogic = Template("""
                           |elx = {};
                           |elx.i18n = ${i18n:ui,kanban,form};
                           |elx.parameters = ${elx-parameters};
                           |elx.workflows = [];
                           |elx.form = { i18n: {} };
                           |$(document).ready(function() { new KanbanFrame("${kanbanId}"); } );
                           |""".stripMargin)

   /**
    * Lazy because routes, declared after it, is also lazy; a strict val here would read routes
    * before it was built.
    */
   lazy val route : Handler = GravitySystem.fromRoutes(routes)

   lazy val routes: List[GravityRoute] = {
      import RouteHelper._
      List(GravityRoute.path(GET,  "*/index.html",       withModUser(id)( this.buildIndexHtml   )),
           GravityRoute.path(GET,  "*/elx-launcher.js",  withModUser(id)( buildLauncher    )),
           GravityRoute.path(GET,  "data/*",             withModUser(id)( getDataSeg       )),
           GravityRoute.path(GET,  "columns/*/*",        withModUser(id)( getColumns       )),
           GravityRoute.path(GET,  "create/*/*/*",       withModUser(id)( postCreate       )),
           GravityRoute.path(GET,  "get/*/*",            withModUser(id)( getSegSeg        )),
           GravityRoute.path(POST, "drag",               withModUser(id)( postDrag         )),
           GravityRoute.path(POST, "form-order/*",       withModUser(id)( formOrderSeg     )),
           codeLoader.route
           )
   }

   def buildIndexHtml(user : User) : Handler = GravityHelper.seg1 { kanbanId =>
      val extras = Map("kanbanId" -> safeId(kanbanId.value))

      RouteHelper.buildIndexHtml(codeLoader, id, extras, user)
   }

   def buildLauncher(user : User) : Handler = GravityHelper.seg1 { kanbanId => request =>
      val extras = Map("kanbanId" -> safeId(kanbanId.value))
      // orElse consults extras first, so this module's kanbanId wins over any kanbanId key the
      // shared lookup might supply.
      val lookup = extras.orElse(RouteHelper.lookup(codeLoader, user, request))

      Task.now(GravityResponse.javascript(JSLogic.substitute(lookup.lift)))
   }

   def getDataSeg(user : User) : Handler = GravityHelper.seg1 { kanbanId => _ =>
      loadBoard(user, kanbanId.value)
   }

   def getColumns(user : User) : Handler = GravityHelper.seg2 { (kanbanId, workflowId) => _ =>
      WorkflowInterface.buildColumns(user, kanbanId.value, workflowId.value).map(optTResponse(_))
   }

   def postCreate(user : User) : Handler = GravityHelper.seg3 { (kanbanId, workflowId, eventName) => _ =>
      WorkflowInterface.createForm(user, kanbanId.value, workflowId.value, Workflow.EventName(eventName.value))
                       .map(eitherJsonResponse)
   }

   def getSegSeg(user : User) : Handler = GravityHelper.seg2 { (workflowId, workflowInstanceId) => _ =>
      WorkflowInterface.getForm(user, workflowId.value, workflowInstanceId.value).map(eitherJsonResponse)
   }

   /**
    * A body that does not decode as DragInfo is logged along with the decoder error and answered
    * with a bad request, without calling WorkflowInterface.
    */
   def postDrag(user : User) : Handler = GravityHelper.withJsonBody { json => _ =>
      json.as[DragInfo] match {
         case Right(dragInfo) =>
            WorkflowInterface.drag(user, dragInfo).map(eitherTResponse(_))
         case Left(err) =>
            log.error("postDrag parse error: " + json + ": " + err)
            BadRequestResponseT
      }
   }

   /**
    * The board id comes from the path segment, while the JSON body must be a list of strings
    * giving the new form order.
    */
   def formOrderSeg(user : User) : Handler = GravityHelper.seg1 { kanbanId =>
         GravityHelper.withJsonBody { json => _ =>
            json.as[List[String]] match {
               case Right(formOrder) =>
                  setFormOrder(user, kanbanId.value, formOrder)
               case Left(err) =>
                  log.error("formOrderSeg parse error: " + json + ": " + err)
                  BadRequestResponseT
            }
         }
   }

   def loadBoard(user : User, kanbanId : String) : Task[GravityResponse] = {
      KanbanManager.get(user, kanbanId).map {
         // A missing board, whether absent or filtered out by KanbanManager.get, yields a
         // not-found response rather than an empty JSON body.
         case None => NotFoundResponse()
         case Some(json) => GravityResponse.json(json)
      }
   }

   def setFormOrder(user : User, kanbanId : String, formOrder : List[String]) : Task[GravityResponse] = {
      // The access filter is ANDed with the id match, so only boards the user may reach are
      // updated. The update result is discarded by .as, so an id that matches nothing still
      // answers OK.
      URFilter.accessFilterT(user).flatMap { accessFilter =>
         val idFilter = CodexFilter.Eq("_id", BsonString(kanbanId))
         val update   = CodexUpdate.Set("formOrder", BsonArray.fromIterable(formOrder.map(BsonString.apply)))
         KanbanManager.cltnT.flatMap(_.updateOneT(CodexFilter.And(accessFilter, idFilter), update)).as(OkResponse())
      }
   }

   def eitherJsonResponse(either : Either[String, Json]) : GravityResponse = {
      // Left("no access") becomes {"error":"no access"}, while a Right passes its JSON through
      // unchanged; merge unifies the two sides into one Json.
      GravityResponse.json(either.left.map(s => Json.obj("error" -> Json.fromString(s))).merge)
   }

   def eitherTResponse[T](either : Either[String, T])(implicit enc : Encoder[T]) : GravityResponse = {
      // Encodes a Right value with its circe Encoder and reuses eitherJsonResponse, so errors keep
      // the same {"error": ...} shape.
      eitherJsonResponse(either.map(_.asJson))
   }

   def optTResponse[T](optT : Option[T])(implicit enc : Encoder[T]) : GravityResponse = {
      optT match {
         // None maps to not found, matching loadBoard, for example when buildColumns finds no
         // columns.
         case Some(t) => GravityResponse.json(t.asJson)
         case None => NotFoundResponse()
      }
   }

   // keeps only letters, digits and '-' so the id is safe to embed in generated script
   private def safeId(s : String) : String = s.filter(ch => ch.isLetterOrDigit || ch == '-')
}
