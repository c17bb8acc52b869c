/*
 * Builds, for each field and sort-key pair, a Mongo aggregation over a dataset that groups rows by
 * the field, keeps the first sort-key value in each group and orders the groups by it.
 * getSortField runs one pair's aggregation and keeps only each group's key. getAllSortField runs
 * every pair and returns either the first error or all results as JSON.
 */
package ambience.viz.interactive

import ambience.api.Datasets
import ambience.api.Datasets.{Name, Parameters}
import ambience.module.UserDB.User
import ambience.viz.Model.{FieldSortBy, SortedField}
import ambience.viz.VizInteractiveModule
import com.alvator.arch.Elixir
import com.alvator.coredata.AggregationBuilder.{group, project, sort}
import com.alvator.mongodb.BsonTransform
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonDocument

class SortField(module: VizInteractiveModule) {
  lazy val dataset: Datasets = Elixir.get[Datasets]

  def getAllSortField(
      user: User,
      datasetId: String,
      listFieldSortBy: List[FieldSortBy]
  ): Task[Either[String, Json]] = {
    // Each pair becomes its own aggregation task, and Task.sequence runs them one after another,
    // keeping input order.
    val tasks = listFieldSortBy.map(getSortField(user, datasetId, _))
    Task.sequence(tasks).map { results =>
      // Only the first Left in list order is reported and later errors are dropped; an empty input
      // list yields Right of an empty JSON array.
      val result = results.collectFirst { case left @ Left(_) => left }
      result match {
        case Some(Left(err)) => Left(err)
        case None =>
          val sortedFields = results.collect { case Right(x) => x }
          Right(sortedFields.asJson)
      }
    }
  }

  def getSortField(
      user: User,
      datasetId: String,
      fieldSortBy: FieldSortBy
  ): Task[Either[String, SortedField]] = {
    val agg = buildAgg(fieldSortBy)
    dataset
      .buildAggregate(
        user,
        Name(datasetId),
        Parameters(Json.obj()),
        agg
      )
      .map(doc => {
        // The group key sits in _id, so only it is kept; a result without _id becomes an empty
        // document.
        BsonTransform.toJson(doc.get[org.bson.BsonValue]("_id").getOrElse(BsonDocument()))
      })
      .toListL
      .map(sortedField => Right(sortedField))
      .onErrorRecover({ case e: Throwable => Left(s"Sort field err: ${e.getMessage}") })
      .map {
        case Right(sortedField) =>
          Right(SortedField(String.valueOf(fieldSortBy.field), sortedField))
        case Left(err) => Left(err)
      }
  }

  // Groups by the field, keeping the first sortBy value per group, then sorts on that value
  def buildAgg(fieldSortBy: FieldSortBy): List[Json] = {
    // For sortBy "date" this yields {"$first": "$date"}, which is stored under the name "value" in
    // each group.
    val acc = Json.obj("$first" -> Json.fromString("$" + fieldSortBy.sortBy))
    group(fieldSortBy.field, List("value" -> acc)) ::
      sort("value", true) :: project(List("_id")) :: Nil
  }
}
