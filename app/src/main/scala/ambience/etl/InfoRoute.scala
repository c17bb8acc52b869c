/*
 * Exposes read-only lookup routes: "jdbc-pool" returns the names of configured JDBC pools, and
 * "mongodb-pool" returns the MongoDB pool names or, when a further path segment follows, the
 * collection names of that database. Each handler wraps its lookup in a Task and encodes the
 * result as a JSON array of strings.
 */
package ambience
package etl

import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.{ GravityResponse, GravityRoute }
import com.alvator.gravity.Gravity.Handler
import gravity.GravityHelper._
import io.circe.syntax._
import jdbc.JDBCConfig
import module.UserDB.User
import mongodb.ConnectionPool
import monix.eval.Task

object InfoRoute extends LoggingHelper2 {
  def routes(user: User) = Vector[GravityRoute](
    GravityRoute.path("jdbc-pool", getAllJdbcPools()),
    GravityRoute.pathPrefix("mongodb-pool", getMongoDBPools())
  )

  private def json(set: Seq[String]) =
    GravityResponse.json(set.asJson)

  def getAllJdbcPools(): Handler = _ =>
    // Keys are sorted so the output order doesn't depend on the map's ordering.
    Task(json(JDBCConfig.ConnectionPoolMap.keySet.toList.sorted))

  def getMongoDBPools(): Handler = request =>
    if (request.unmatchedPath.segments.isEmpty)
      getAllMongoDBs()
    else
      seg1(request)(db => getAllMongoCollections(db.value))

  private def getAllMongoDBs(): Task[GravityResponse] =
    Task(json(ConnectionPool.getPoolNames().toList.sorted))

  private def getAllMongoCollections(db: String): Task[GravityResponse] =
    for {
      vec <- ConnectionPool.getCollectionNames(db)
    } yield json(vec.toList.sorted)
}
