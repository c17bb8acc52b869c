/*
 * Serves two developer-only read endpoints on a named database and collection: one counts
 * documents, the other returns them as a JSON array. Each handler reads the database and
 * collection parameters, looks up the collection, then applies the optional filter parameter. A
 * filter that fails to parse yields a bad request and no query runs.
 */
package ambience.developer.qa

import ambience.developer.CollectionManagementHelper.extendedJsonSettings
import ambience.developer.DBUtils.getRichCollection
import ambience.gravity.GravityHelper.parameters
import ambience.module.RouteHelper.withModUser
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.GravitySystem.fromRoutes
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute}
import com.alvator.mongodb.RichMongoCollection
import io.circe.parser.parse
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document

object QARoutes {
  /**
   * withModUser with "developer" wraps each path and supplies the User the builders take.
   */
  lazy val routes: List[GravityRoute] = List(
    GravityRoute.path("count",   withModUser("developer")(getCount)),
    GravityRoute.path("records", withModUser("developer")(getRecords))
  )

  lazy val handler: Handler = fromRoutes(routes)

  def getCount(user: User): Handler = {
    parameters("database", "collection") { (dbName, cltnName) => (request: GravityRequest) =>
      val cltn: RichMongoCollection = getRichCollection(dbName, cltnName)

      request.parameter("filter") match {
        case Some(filter) =>
          parse(filter) match {
            // The parsed JSON is printed compactly and read again as BSON, so only matching
            // documents count.
            case Right(json) => cltn.countDocumentsT(BsonDocument(json.noSpaces)).map(countToJsonResponse)
            case Left(err) => Gravity.BadRequestResponseT("Filter error: " + err)
          }
        // With no filter, every document in the collection is counted.
        case None => cltn.countDocumentsT().map(countToJsonResponse)
      }
    }
  }

  def getRecords(user: User): Handler = {
    parameters("database", "collection") { (dbName, cltnName) => (request: GravityRequest) =>
      val cltn: RichMongoCollection = getRichCollection(dbName, cltnName)

      request.parameter("filter") match {
        case Some(filter) =>
          parse(filter) match {
            case Right(json) => observableToJsonResponse(cltn.findO(BsonDocument(json.noSpaces)))
            case Left(err) => Gravity.BadRequestResponseT("Filter error: " + err)
          }
        case None => observableToJsonResponse(cltn.findO())
      }
    }
  }

  /**
   * Sends the count as a plain-text body, e.g. 42 becomes "42".
   */
  def countToJsonResponse(count: Long): GravityResponse = GravityResponse.text(String.valueOf(count))
  def observableToJsonResponse(o: Observable[Document]): Task[GravityResponse] = {
    // Collects every document in memory first, then joins them inside brackets, so an empty result
    // gives "[\n\n]".
    o.map(_.toJson(extendedJsonSettings)).toListL.map { all =>
        GravityResponse.json(all.mkString("[\n", ",\n", "\n]"))
    }
  }
}
