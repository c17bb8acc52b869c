/*
 * Defines per-user dataset filters that emit aggregation pipeline stages as BSON documents;
 * Default emits none, and the demo filter emits one Region match stage for a single user and
 * dataset pair.
 */
package ambience.datasets

import ambience.module.UserDB.User
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDocument

trait FilterDatasetByUser {
  def getFilterName: String
  def getFilter(user: User)(ds: Dataset): Observable[BsonDocument]
}

object FilterDatasetByUser {
  /**
   * The curried getFilter, once given a user, yields this type.
   */
  type Fn = Dataset => Observable[BsonDocument]
  val Default: FilterDatasetByUser = new FilterDatasetByUser {
    def getFilterName: String = "Default"
    def getFilter(user: User)(ds: Dataset): Observable[BsonDocument] = Observable.empty
  }
}

/**
 * Demo filter: limits the "Cars" dataset to the West region for the admin user.
 */
object DemoFilterDatasetByUser extends FilterDatasetByUser {
  def getFilterName: String = "Demo-Cars"
  def getFilter(user: User)(ds: Dataset): Observable[BsonDocument] =
    if (user.name == "admin" && ds.name == "Cars")
      Observable.fromIterable(List(BsonDocument("$match" ->
        BsonDocument("Region" -> "West" ))))
    else Observable.empty
}
