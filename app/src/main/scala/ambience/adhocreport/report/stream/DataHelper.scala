/*
 * Builds MongoDB aggregation pipelines from a report request and runs them through the dataset
 * service. The unique-group fetch builds a grouping pipeline, keeps at most UniqueGroupLimit
 * results and gathers them into one list, turning any failure into a Left. getData streams the
 * full report pipeline from buildAgg. That pipeline combines a derivative projection, the base
 * filter, a field projection from projectAgg (plain fields deep-merged with derivativeAgg) and
 * sorting. The limits are read from project config once, when the object is first used.
 */
package ambience.adhocreport.report.stream

import ambience.adhocreport.AdHocReportModule.AdhocReportContext
import ambience.adhocreport.Model.{Derivative, ReportRequest}
import ambience.adhocreport.report.agg.{AggUtil, UniqueGroupsAggHelper}
import ambience.api.Datasets
import ambience.formula1.mongodb.AggregationBuilder
import ambience.module.ProjectConfig
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object DataHelper extends LoggingHelper2 {
  private val pc = Elixir.get[ProjectConfig].pc
  val UniqueGroupLimit: Int = pc.getInt("adhoc-report.limit.uniqueGroupLimit")
  val BatchLimit: Int = pc.getInt("adhoc-report.limit.batchLimit")
  /**
   * Integer division, so a BatchLimit of 100 gives 33.
   */
  val MongoDBBatchLimit: Int = BatchLimit / 3

  lazy val dataset = Elixir.get[Datasets]

  def fetchUniqueGroupRecords(cxt: AdhocReportContext): Task[Either[LogMessage, List[Document]]] =
    fetchUniqueGroupRecords(cxt, cxt.request.groupNames)

  def fetchUniqueGroupRecordsWithSortFields(cxt: AdhocReportContext): Task[Either[LogMessage, List[Document]]] = {
    val groups = cxt.request.groupNames ++ cxt.request.sortFields
    fetchUniqueGroupRecords(cxt, groups)
  }

  private def fetchUniqueGroupRecords(cxt: AdhocReportContext,
                                      groups: List[String]): Task[Either[LogMessage, List[Document]]] = {
    /*
  - build an agg with groups
  - get unique groups, at most UniqueGroupLimit of them
   */
    val agg = UniqueGroupsAggHelper.build(groups, cxt.request)
    // take caps the stream, and the fold appends each document in arrival order. The fold emits
    // exactly one list, so firstL completes with it, or with the recovered Left when the query
    // fails.
    dataset.buildAggregate(cxt.user, Datasets.Name(cxt.datasetId), Datasets.Parameters(Json.obj()), agg)
      .take(UniqueGroupLimit)
      .foldLeft(List.empty[Document])((error,records) => error ++ List(records))
      .map(r => Right(r))
      .onErrorRecover {
        case t: Throwable => Left(LogMessage.Error(t.getMessage))
      }
      .firstL

  }

  def getData(cxt: AdhocReportContext): Observable[Document] = {
    Observable.apply(buildAgg(cxt.request))
      .flatMap(agg => {
        dataset.buildAggregate(cxt.user, Datasets.Name(cxt.datasetId), Datasets.Parameters(Json.obj()),
          agg).map(docs =>docs)
      })
  }

  /*
- if no groups and no fields
  - only the base filter & match
- else
  - project derivatives of groups and fields
  - build the base filter & match
  - project the fields
  - add sorting
 */
  def buildAgg(request: ReportRequest): List[Json] = {
    (request.groups, request.fields) match {
      // With neither groups nor fields requested, only the base filter and match stages run.
      case (Nil, Nil) => AggUtil.buildBaseAgg(request)
      case _ =>
        val projectFieldNames = request.groupNames ++ request.fieldNames
        // Stage order is derivative projection, then base filter, then field projection, then
        // sort.
        AggUtil.projectDerivative(projectFieldNames, request).toList ++ AggUtil.buildBaseAgg(request) ++
          List(projectAgg(request)) ++ AggUtil.buildSortAggNoSortElxId(request)
    }
  }

  def projectAgg(request: ReportRequest): Json = {
    val allFieldNames = request.fieldNames ++ request.groupNames ++ request.sortFields ++
      AggUtil.extractFieldsFromDerivatives(request.derivatives)
    // distinct drops duplicate names, such as a name that is both a field and a sort field.
    val fieldsAgg = AggUtil.project(allFieldNames.distinct)
    val derivativesAgg = derivativeAgg(request)
    // Under circe's deepMerge, nested objects are merged and the derivative side wins on a
    // clashing key. So a field also defined as a derivative ends up projected by its expression.
    fieldsAgg.deepMerge(derivativesAgg)
  }

  def derivativeAgg(request: ReportRequest): Json = {
    // ignoring derivatives that are also not in fields list
    val derivativeExpression = filterDerivatives(request).map(d => {
      // An expression that fails to generate is logged and projected as an empty object rather
      // than failing the whole pipeline.
      val expressJson = AggregationBuilder.generate(d.expression) match {
        case Right(agg) => agg
        case Left(err) =>
          log.error(err.msg)
          Json.obj()
      }
      d.name -> expressJson
    })

    // With no usable derivatives the result is {"$project": {}}.
    val derivativeJson = derivativeExpression.nonEmpty match {
      case true => Json.fromFields(derivativeExpression)
      case false => Json.obj()
    }

    Json.obj("$project" -> derivativeJson)
  }

  /**
   * A derivative is kept only if its expression is not blank and a requested field has its exact
   * name. For example, a derivative "margin" is dropped unless "margin" is among the requested
   * fields.
   */
  def filterDerivatives(request: ReportRequest): List[Derivative] = {
    def exists(derivative: Derivative): Boolean =
      request.fields.exists(f => f.name.value == derivative.name)

    request.derivatives
      .filterNot(derivative => derivative.expression.isBlank)
      .filter(exists)
  }
}
