/*
 * Finds, for each adhoc field that has a sort field, the distinct pairs of field value and sort
 * value in a dataset. getSortFields reads the fields and dataset name from request JSON and passes
 * them to getSortFieldDoc. That method builds a two-stage aggregation, a $group then a $project,
 * and runs it through the Datasets service. The resulting sortFields array is returned, or an
 * empty array if nothing came back.
 */
package ambience.adhocreport.manager

import ambience.adhocreport.Model.AdhocField
import ambience.api.Datasets
import ambience.api.Datasets.{Name, Parameters}
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.json.JsonLens
import com.alvator.mongodb.{BsonETL, BsonTransform}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object SortFieldHelper {

  /**
   * Resolved on first use. Inside getSortFields the local string named dataset shadows it, but
   * getSortFieldDoc uses this field.
   */
  lazy val dataset: Datasets = Elixir.get[Datasets]

  def getSortFields(user: User, json: Json): Task[Json] = {
    // Missing or mistyped keys fall back to Nil and an empty name rather than failing the Task.
    val fields = JsonLens.root.fields.as[List[AdhocField]].getOption(json).getOrElse(Nil)
    val dataset = JsonLens.root.dataset.string.getOption(json).getOrElse("")
    getSortFieldDoc(user, fields, dataset).flatMap { docOpt =>
      Task {
        // An absent document or sortFields key yields an empty JSON array.
        docOpt.flatMap(BsonETL.get(_, "sortFields")).map(BsonTransform.toJson)
      }.map(_.getOrElse(Json.arr()))
    }
  }

  def getSortFieldDoc(
    user: User,
    sortFields: List[AdhocField],
    datasetName: String): Task[Option[Document]] = {
    // pairs of (field name, sort field), skipping fields without a sort field
    val fieldSorts = sortFields.map(s => s.name.value -> s.sortField).filterNot(_._2.isEmpty)
    val groupAgg = buildGroupAgg(fieldSorts)
    val project = buildProjectAgg(fieldSorts.map(_._2))
    val agg = List(groupAgg, project)
    val dsName = Name(datasetName)
    val params = Parameters(Json.obj())
    // Grouping on a null _id produces at most one document, so taking the first loses nothing.
    dataset.buildAggregate(user, dsName, params, agg).firstOptionL
  }

  // groups the whole collection into one document, collecting the distinct
  // (value, order) pairs for each sort field
  def buildGroupAgg(fieldSorts: List[(String, String)]): Json = {
    val groups = fieldSorts.map { case (name, sortField) => sortGroup(name, sortField) }
    val all = ("_id" -> Json.Null) :: groups
    Json.obj("$group" -> Json.obj(all: _*))
  }

  def buildProjectAgg(sortFields: List[String]): Json = {
    val sortFieldsJson = sortFields.map(sortOrder)
    val project = Json.obj("sortFields" -> Json.arr(sortFieldsJson: _*))
    Json.obj("$project" -> project)
  }

  /**
   * For name "region" with sortField "regionOrder", this gives "regionOrder": {$addToSet: {name:
   * "$region", order: "$regionOrder"}}, keyed by the sort field.
   */
  private def sortGroup(fieldValue: String, sortField: String): (String, Json) = {
    val name = Json.fromString(s"$$$fieldValue")
    val order = Json.fromString(s"$$$sortField")
    sortField -> Json.obj("$addToSet" -> Json.obj("name" -> name, "order" -> order))
  }

  /**
   * After the $group stage, "$regionOrder" refers to the accumulated set stored under that key,
   * not the original column.
   */
  private def sortOrder(sortField: String): Json =
    Json.obj("sortField" -> Json.fromString(sortField),
             "sortOrders" -> Json.fromString(s"$$$sortField"))
}
