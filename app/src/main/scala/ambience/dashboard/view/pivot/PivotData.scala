/*
 * Turns a pivot request, read as JSON, into one aggregation pipeline run against a dataset, and
 * returns the records with the resolved rows, columns and measures. fetchData drives the flow. It
 * builds the dataset name from datasetName and an optional subsetName, and loads the schema with
 * the binning controls added. It matches each requested dimension and measure to a schema field,
 * then appends an existence match and a pivot stage after the caller's filter steps. Each measure
 * becomes accumulator entries named after its field and operation, and each sort column adds a min
 * accumulator.
 */
package ambience
package dashboard
package view
package pivot

import ambience.api.Datasets.{Name, Parameters}
import ambience.module.CalendarChoice
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.coredata.AggregationBuilder._
import com.alvator.coredata.Data.{EmptyFieldProperties, Field, Schema, StringType, Unknown}
import com.alvator.coredata.Format.{Context, nullString}
import com.alvator.coredata.Format2
import com.alvator.json.JsonLens
import com.alvator.pivot._
import com.alvator.webserver.I18N.Language
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monocle.Optional
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

import scala.collection.mutable.ListBuffer

object PivotData extends LoggingHelper2 {
  /**
   * Field of the fallback count measure that fetchData uses when no measure resolves.
   */
  val UnderscoreId: Field = Field("_id", Unknown, EmptyFieldProperties())

  lazy val DatasetsAPI: api.Datasets = Elixir.get[api.Datasets]

  /**
   * Decoded only after being merged over DefaultMeasure, so keys missing from a request take these
   * defaults. An empty column makes fetchData drop the measure.
   */
  final case class MeasureInfo(
        column: String,
        label: String,
        op: String = "count",
        alignment: String = "left",
        suffix: String  = "",
        format: String = "",
        exponentformat: String = "",
        calculation: String = Calculation.Normal
  )

  object Calculation {
    val Normal = "Normal"
    val RatioOfColumn = "%Column"
    val RatioOfRow = "%Row"
  }

  final case class Dim(column: String, label: String, sort: Option[String])

  /**
   * Base object that each request measure is deep-merged over, so request keys override these
   * defaults.
   */
  val DefaultMeasure: Json = MeasureInfo("", "").asJson

  final case class Result(
        json: Json,
        records: List[Document],
        rows: List[PivotField],
        columns: List[PivotField],
        measures: List[Measure]
  )

  import JsonLens.root

  val DatasetNameAccessor: Optional[Json, String] = root.datasetName.string

  val SubsetNameAccessor: Optional[Json, String] = root.subsetName.string

  def fetchData(
        user: User,
        lang: Language,
        json: Json,
        filterAggregation: List[Json],
        binningControls: List[String]
  ): Task[Result] = {
    // Each call gets its own buffer, so the final order is the filter steps, then the $match, then
    // the pivot stage.
    val pipeline = ListBuffer.empty[Json]

    pipeline ++= filterAggregation

    for {
      ds       <- getDatasetName(json)
      schema   <- getSchema(user, ds, binningControls)
      cols     <- buildColumns(schema, json)
      rows     <- buildRows(schema, json)
      measures <- Task {
                    val ms = getMeasures(json)
                      .filter(_.column.nonEmpty)
                      .flatMap { m =>
                        schema.fields
                          .find(_.name == m.column)
                          .map(buildMeasure(_, m, lang))
                      }
                    // Falls back to a right-aligned count over _id when no measure is given, every
                    // column is blank, or none names a schema field.
                    if (ms.isEmpty) {
                      val cxt = Context(CalendarChoice.getCalendar(lang))
                      List(Measure(UnderscoreId, Operation.Count, Alignment.Right, None, Format2("", cxt), Calculation.Normal, None))
                    }
                    else ms
                  }
      // toMap keeps one entry per key, so measures that share a key, such as price_count from both
      // an average and a count on price, yield a single accumulator.
      accumulators <- Task(measures.flatMap(buildAccumulator).toMap.toList)
      sorts        <- Task {
                        (rows.flatMap(_.sort) ++ cols.flatMap(_.sort))
                          .distinct
                          .flatMap(buildSortAccumulator)
                      }
      // These distinct names are both the fields that must exist and the pivot grouping keys.
      allFields    <- Task((cols.map(_.field.name) ++ rows.map(_.field.name)).distinct)
      _            <- Task(pipeline += ensureExists(allFields))
      _            <- Task(pipeline += AggExt.pivot(allFields.toSet, accumulators ++ sorts))
      records      <- tabularJson(user, ds, pipeline.toList)
      result       <- Task(Result(json, records, rows, cols, measures))
    } yield result
  }

  /**
   * For List("a", "b") this gives {"$match":{"a":{"$exists":true},"b":{"$exists":true}}}, dropping
   * documents that lack any dimension; an empty list gives {"$match":{}}.
   */
  def ensureExists(allFields: List[String]): Json =
    Json.obj("$match" -> Json.obj(allFields.map(exists): _*))

  def exists(field: String): (String, Json) =
    field -> Json.obj("$exists" -> Json.fromBoolean(true))

  def tabularJson(user: User, ds: Name, steps: List[Json]): Task[List[Document]] =
    DatasetsAPI
      .buildAggregate(user, ds, Parameters(Json.fromFields(Nil)), steps)
      .toListL

  /**
   * datasetName "sales" with subsetName "q1" gives "sales:q1"; without a subset it is just
   * "sales".
   */
  def getDatasetName(json: Json): Task[Name] = Task.now {
    val d = DatasetNameAccessor.getOption(json).getOrElse("")
    val s = SubsetNameAccessor.getOption(json).getOrElse("")
    Name(if (s.isEmpty) d else s"$d:$s")
  }

  /**
   * Binning controls are appended as string fields, so dimensions that name them can still resolve
   * against the schema.
   */
  def getSchema(user: User, ds: Name, binningControls: List[String]): Task[Schema] =
    DatasetsAPI
      .getSchema(user, ds)
      .map(schema => schema.copy(fields = schema.fields ++ binningControls.map(Field(_, StringType))))

  /**
   * Columns with a blank name or with no matching schema field are dropped silently, and a blank
   * sort becomes None.
   */
  def buildColumns(schema: Schema, json: Json): Task[List[PivotField]] = Task {
    getColumns(json)
      .filter(_.column.nonEmpty)
      .flatMap(d => schema.fields.find(_.name == d.column).map(PivotField(_, opts(d.sort))))
  }

  def buildRows(schema: Schema, json: Json): Task[List[PivotField]] = Task {
    getRows(json)
      .filter(_.column.nonEmpty)
      .flatMap(d => schema.fields.find(_.name == d.column).map(PivotField(_, opts(d.sort))))
  }

  /**
   * Entries that fail to decode as Dim are skipped; a missing or non-array columns key gives Nil.
   */
  def getColumns(json: Json): List[Dim] =
    root.columns.arr
      .getOption(json)
      .map(_.flatMap(_.as[Dim].toOption))
      .map(_.toList)
      .getOrElse(Nil)

  def getRows(json: Json): List[Dim] =
    root.rows.arr
      .getOption(json)
      .map(_.flatMap(_.as[Dim].toOption))
      .map(_.toList)
      .getOrElse(Nil)

  /**
   * A blank sort name adds no accumulator.
   */
  def buildSortAccumulator(name: String): List[(String, Json)] =
    if (name.nonEmpty) List(name -> min(name)) else Nil

  // Each measure is merged over the defaults before decoding
  def getMeasures(json: Json): List[MeasureInfo] =
    root.measures.arr
      .getOption(json)
      .map(_.flatMap(j => DefaultMeasure.deepMerge(j).as[MeasureInfo].toOption))
      .map(_.toList)
      .getOrElse(Nil)

  def buildMeasure(f: Field, m: MeasureInfo, lang: Language): Measure =
    Measure(
      f,
      Operation.newInstance(m.op),
      Alignment.fromString(m.alignment),
      opts(m.label),
      measureFormat(m, lang),
      m.calculation,
      Some(m.asJson)
    )

  /**
   * An average on price yields price_average, price_count and price_sum; an unrecognised operation
   * adds nothing.
   */
  def buildAccumulator(m: Measure): List[(String, Json)] = {
    val name = AggExt.stripUpToDot(m.field.name)

    m.operation.opName match {

      case "average" =>
        List(
          s"${name}_average" -> average(m.field.name),
          s"${name}_count"   -> count,
          s"${name}_sum"     -> sum(m.field.name)
        )

      case "max" =>
        List(s"${name}_max" -> max(m.field.name))

      case "min" =>
        List(s"${name}_min" -> min(m.field.name))

      case "sum" =>
        List(s"${name}_sum" -> sum(m.field.name))

      case "count" =>
        List(s"${name}_count" -> count)

      case _ =>
        Nil
    }
  }

  /**
   * Without exponentformat, a value is formatted by Format2 and the suffix is appended. Otherwise
   * the exponent formatter gives a scaled result, which is formatted and followed by its own
   * suffix and then the measure suffix. A non-numeric value, or a result that Json.fromDouble
   * rejects (NaN or infinite), gives nullString.
   */
  def measureFormat(info: MeasureInfo, lang: Language): Json => String = {
    val exponentFormatter = ExponentFormat.build(info.exponentformat)
    val cxt = Context(CalendarChoice.getCalendar(lang))

    if (info.exponentformat.isEmpty) json =>
      extractNumber(json)
        .map(n => s"${Format2(info.format, cxt)(Json.fromDoubleOrString(n))}${info.suffix}")
        .getOrElse(nullString)
    else json =>
      (for {
        ef <- extractNumber(json).map(exponentFormatter)
        n  <- Json.fromDouble(ef.result)
      } yield s"${Format2(info.format, cxt)(n)}${ef.suffix}${info.suffix}")
        .getOrElse(nullString)
  }

  /**
   * Accepts JSON numbers, numeric strings such as "3.5" and objects like
   * {"$numberDecimal":"1.25"}; null, booleans, arrays and other objects give None.
   */
  def extractNumber(json: Json): Option[Double] = json.fold(
    None,
    _ => None,
    num => Some(num.toDouble),
    str => str.toDoubleOption,
    _ => None,
    obj => obj("$numberDecimal").flatMap(_.asString).flatMap(_.toDoubleOption)
  )

  def opts(s: Option[String]): Option[String] = s.flatMap(opts)

  /**
   * "  Total " gives Some("Total"), and a blank or whitespace-only string gives None.
   */
  def opts(s: String): Option[String] = {
    val test = s.trim
    if (test.nonEmpty) Some(test) else None
  }
}
