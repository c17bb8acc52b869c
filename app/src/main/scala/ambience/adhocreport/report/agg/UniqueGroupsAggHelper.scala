/*
 * Builds a pipeline that lists the distinct combinations of the selected group values. The stages
 * run in this order: any derivative projection, then the base stages, then grouping, then lifting
 * the group key to the root, then the group sort, and finally a projection. buildBaseAggBson
 * exposes the base stages alone as Bson.
 */
package ambience.adhocreport.report.agg

import ambience.adhocreport.Model.{FieldName, ReportRequest}
import io.circe.Json
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.conversions.Bson

object UniqueGroupsAggHelper {

  import AggUtil._

  def build(selectedGroups: List[String], request: ReportRequest) = {
    val groupAgg = buildGroupAgg(selectedGroups)

    // Replacing the root with $_id moves the grouped key's fields to the top level, so the later
    // sort and projection can name them directly.
    val rootAgg = Json.obj("$replaceRoot"-> Json.obj("newRoot"-> Json.fromString("$_id")))

    // Keeps every group name plus its mapped sort field, where one exists. For example, groups a
    // and b, with only b mapped to bs, give a, b, bs.
    val fs = request.groupNames ++
      request.groupNames.flatMap(n => request.sortFieldMap.get(FieldName(n)).map(_.value))

    projectDerivative(selectedGroups, request).toList ++
      buildBaseAgg(request) ++
      List(groupAgg, rootAgg) ++
      buildGroupSortAgg(request) ++
      List(project(fs))
  }

  def buildBaseAggBson(request: ReportRequest): List[Bson] =
    buildBaseAgg(request).map(j => BsonDocument(j.noSpaces))

}
