/*
 * Serves the HTTP routes for task containers: file download, the user list, the labels used in a
 * container, bulk operations and, listed last, the generic document route. Each call to run builds
 * the route list for the given user and hands the request to GravitySystem. Download and labels
 * read the container id from the first path segment through seg1, and labels are read from the
 * contents collection.
 */
package ambience.task.container

import ambience.codex.{BulkRoute, UUIDDocumentRoute}
import ambience.gravity.GravityHelper.seg1
import ambience.module.RouteHelper.withModUser
import ambience.module.UserDB.User
import ambience.task.Collections.{containerCltnT, contentsCltnT}
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter
import com.alvator.coredata.AggregationBuilder
import com.alvator.gravity.Gravity.{Handler, NotFoundResponse}
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.json.JsonLens
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

class ContainerRoute(module: TaskContainerModule) extends LoggingHelper2:
  import GravityRoute.{all, path, pathPrefix, pathPrefixOnly}

  val docRoute = UUIDDocumentRoute(ContainerManager, "mod-task-lists")
  val userManager = UserManager(module)

  /**
   * Built on first use, so the bulk handler is only created once a request needs it.
   */
  lazy val bulkRoute = BulkRoute(module.id, containerCltnT)

  def run(user: User)(request: GravityRequest): Task[GravityResponse] =
    GravitySystem.fromRoutes(routes(user))(request)

  def routes(user: User): List[GravityRoute] =
    List(
      pathPrefixOnly(Gravity.GET, "download", withModUser(module.id)(handleDownload)),
      path("users", withModUser(module.id)(userManager.getUsers)),
      path("labels/*", withModUser(module.id)(getLabels2)),
      pathPrefix("bulk", bulkRoute.handler),
      all(docRoute.route(user).handler)
    )

  def handleDownload(user: User): Handler =
    seg1 { uuid => _ =>
      ContainerManager.get(user, uuid.value).map {
        case Some(json) =>
          // The attachment name comes from the container's name field, so "Groceries" gives
          // "Groceries.task-container.json", and a missing or non-string name gives
          // "unknown.task-container.json".
          val filename = JsonLens.root.name.string.getOption(json).getOrElse("unknown") + ".task-container.json"
          GravityResponse.json(json).withHeader(GravityResponse.ContentDisposition.attachment(filename))
        case None => NotFoundResponse
      }
    }

  def getLabels2(user: User): Handler =
    seg1 { containerId => _ =>
      import AggregationBuilder._
      val pipeline = List(
        `match`(AggregationBuilder.eq("containerId", Json.fromString(containerId.value))),
        group("containerId", List("labels" -> this.doAddToSet("labels"))))
      //ignore current pipeline for now
      for
        cltn <- contentsCltnT
        // Asks the contents collection for the distinct values of "labels" among documents whose
        // containerId equals the path segment, and keeps only the string values.
        labels <- cltn.distinctO("labels", CodexFilter.Eq("containerId", BsonString(containerId.value)))
          .flatMap(extractString2).toListL
      yield GravityResponse.json(Json.fromValues(labels.map(Json.fromString)))
    }

  import monix.reactive.Observable

  /**
   * Turns a BSON value into zero or one string: a BsonString yields its text and any other type
   * yields nothing, so such values are left out of the result.
   */
  def extractString2(bv: org.mongodb.scala.bson.BsonValue): Observable[String] = bv match
    case v: BsonString => Observable.now(v.getValue)
    case _ => Observable.empty

  def doUnwind(name: String) = Json.obj("$unwind" -> Json.fromString(s"$$$name"))

  /**
   * The "$$$name" interpolation gives a field reference, so doAddToSet("labels") builds
   * {"$addToSet": "$labels"}.
   */
  def doAddToSet(name: String) = Json.fromFields(List("$addToSet" -> Json.fromString(s"$$$name")))
