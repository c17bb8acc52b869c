/*
 * Builds MongoDB aggregation stages as circe Json for a report request: a $match from its filters,
 * $sort stages from group and field sort settings, $limit, a $group keyed on group names, and
 * $project stages, including ones holding derived formula fields. buildBaseAgg chains the filter,
 * optional group sort and limit stages in that order. The sort builders share sortInt, sortName,
 * handleDuplicateDims and handleId, so a sort on "_id" is sent to Util.OriginalId, the field that
 * project copies _id into.
 */
package ambience.adhocreport.report.agg

import com.alvator.coredata.AggregationBuilder
import io.circe.Json

import ambience.adhocreport.Util
import ambience.adhocreport.report.stream.ElxIdxUtil
import ambience.adhocreport.Model._

object AggUtil {

  def buildBaseAgg(request: ReportRequest): List[Json] = {
    val filterAgg = buildFilterAgg(request)
    // The group sort is added only when a limit exists, so the $limit that follows cuts rows in
    // group order.
    val sortAgg   = if (request.getLimit.isDefined) buildGroupSortAgg(request) else None
    filterAgg ++ sortAgg.toList ++ buildLimitAgg(request.getLimit)
  }

  def buildGroupAgg(groups: List[String]): Json = {
    val id            = "_id"
    // "$$" escapes the dollar sign, so group "region" maps to "region" -> "$region", a field
    // reference inside the _id document.
    val accumulators  = groups.map(s => s -> Json.fromString(s"$$$s"))
    Json.obj("$group" -> Json.obj(id -> Json.fromFields(accumulators)))
  }

  def buildFilterAgg(request: ReportRequest): List[Json] = {
    val dataFilters =
      for {
        filter <- request.filters
        a      <- DataFilterAggHelper build filter
      } yield a
    // The per-filter stages are combined into one condition; if that gives no value, the list is
    // empty and no $match stage is emitted.
    AggregationBuilder
      .and(dataFilters)
      .map(j => AggregationBuilder.`match`(j))
      .toList
  }

  def buildGroupSortAgg(request: ReportRequest): Option[Json] = {
    val idHasSortField = request.sortFieldMap.contains(FieldName("_id"))
    // The default ascending _id key leads the sort unless sortFieldMap maps _id to another field.
    val idSort         = if (idHasSortField) Nil else List("_id" -> Json.fromInt(1))
    val list = idSort ++ (for {
      group     <- request.groups
      // With isGroup set, a group without an asc or desc sort still sorts ascending, so each group
      // adds a key here.
      sortInt   <- sortInt(group.columnProperties.sort, isGroup = true)
      sFieldStr = sortName(request, group.name)
    } yield (sFieldStr, Json.fromInt(sortInt)))
    if (list.isEmpty) None
    else Some(Json.fromFields(List("$sort" -> Json.fromFields(list))))
  }

  private def buildBaseSortAgg(
      request: ReportRequest,
      prependSorts: List[(String, Json)] = Nil
  ): List[(String, Json)] = {
    val gs = for {
      g       <- handleDuplicateDims(request.groups)
      // handleDuplicateDims drops groups with NoSort, so unlike buildGroupSortAgg, unsorted groups
      // add no key here.
      sortInt <- sortInt(g.columnProperties.sort, isGroup = true)
      sFieldStr = sortName(request, g.name)
    } yield (sFieldStr, Json.fromInt(sortInt))

    // Reversing first makes the last field of a name win: fields [a asc, b desc, a desc] give keys
    // a -1, then b -1.
    val dimFieldsReversed = handleDuplicateDims(request.fields.reverse)
    val fs = for {
      f       <- dimFieldsReversed
      sortInt <- sortInt(f.columnProperties.sort)
      sFieldStr = sortName(request, f.name)
    } yield (sFieldStr, Json.fromInt(sortInt))

    // Prepended sorts lead, so they outrank group and field keys; any "_id" key is renamed by
    // handleId.
    handleId(prependSorts ++ gs ++ fs)
  }

  def buildSortAgg(
      request: ReportRequest,
      prependSorts: List[(String, Json)] = Nil
  ): List[Json] = {
    // elxIdx ascending is appended last and only breaks ties left by the earlier keys.
    val sortElxIdx = (ElxIdxUtil.elxIdx, Json.fromInt(1))
    val concatenated = buildBaseSortAgg(
      request,
      prependSorts
    ) :+ sortElxIdx
    if (concatenated.nonEmpty)
      List(Json.obj("$sort" -> Json.fromFields(concatenated)))
    else Nil
  }

  def buildSortAggNoSortElxId(
      request: ReportRequest,
      prependSorts: List[(String, Json)] = Nil
  ): List[Json] = {
    val concatenated = buildBaseSortAgg(request, prependSorts)
    if (concatenated.nonEmpty)
      List(Json.obj("$sort" -> Json.fromFields(concatenated)))
    else Nil
  }

  // Drops unsorted dims and keeps only the first dim of each name
  def handleDuplicateDims(dims: List[DimFieldBase]): List[DimFieldBase] =
    // foldLeft with append keeps the input order of the dims it retains.
    dims.foldLeft(List.empty[DimFieldBase])((acc, dim) =>
      if (dim.columnProperties.sort == DimFieldBase.NoSort) acc
      else if (acc.exists(_.name == dim.name)) acc
      else acc :+ dim
    )

  def buildLimitAgg(limit: Option[Int]): List[Json] =
    for {
      count <- limit.toList
    } yield AggregationBuilder.limit(count)

  def project(fields: List[String]): Json = {
    val rename =
      if (fields.contains("_id"))
        // _id is suppressed and its value is copied into Util.OriginalId.
        List("_id" -> Json.fromBoolean(false), Util.OriginalId -> Json.fromString("$_id"))
      else Nil

    val fs = fields.filterNot(_ == "_id").map(name => name -> AggregationBuilder.JsonTrue) ++ rename
    Json.obj("$project" -> Json.fromFields(fs))
  }

  def handleId(
      fields: List[(String, Json)]
  ): List[(String, Json)] =
    fields.map {
      case ("_id", sortOrder) => Util.OriginalId -> sortOrder
      case other              => other
    }

  def sortName(request: ReportRequest, name: FieldName): String = request.sortFieldMap.getOrElse(name, name).value

  def sortInt(sort: String, isGroup: Boolean = false): Option[Int] =
    // "asc" style values map to 1 and desc to -1; anything else is 1 for groups and None for
    // fields, which then add no sort key.
    if (sort == DimFieldBase.AscSort) Some(+1)
    else if (sort == DimFieldBase.DescSort) Some(-1)
    else if (isGroup) Some(+1)
    else None

  def projectDerivative(
      selectedGroups: List[String],
      request: ReportRequest
  ): Option[Json] = {
    val derivatives = request.derivatives.filter(d => selectedGroups.contains(d.name))
    if (derivatives.nonEmpty) {
      val groups           = selectedGroups.filterNot(g => derivatives.exists(_.name == g)).map(group => group -> Json.fromBoolean(true))
      // Fields referenced by every derivative in the request are projected, not only those of the
      // selected derivatives.
      val expressionFields = extractFieldsFromDerivatives(request.derivatives).map(f => f -> Json.fromBoolean(true))
      val derivativeJsons = for {
        derivativeSelected <- derivatives
        // A derivative whose expression fails to generate is dropped through toOption rather than
        // failing the projection.
        json <- ambience.formula1.mongodb.AggregationBuilder
          .generate(derivativeSelected.expression)
          .map(json => derivativeSelected.name -> json)
          .toOption
      } yield json
      Some(Json.obj("$project" -> Json.fromFields(groups ++ expressionFields ++ derivativeJsons)))
    } else {
      None
    }
  }

  // Matches bracketed field references such as [field]
  private val fieldPattern = "\\[(.*?)\\]".r
  def extractFieldsFromDerivatives(derivatives: List[Derivative]): List[String] =
    for {
      der      <- derivatives
      exp      <- List(der.expression)
      // The non-greedy pattern yields each bracketed reference, so "[a]+[b]" gives "[a]" and
      // "[b]", which become a and b.
      group    <- fieldPattern.findAllIn(exp).toList
      subGroup = group.filterNot(char => char == '[' || char == ']')
    } yield subGroup

}
