/*
 * Renders a saved pivot view as an HTML string, an XLSX file or a PDF file. Each render method
 * runs the same three steps in order: it fetches records through PivotData.fetchData, loads the
 * pivot translations, and builds a VElement table through TupleSpace, MyCubeTable and
 * CubeTableStructure. Only the last step differs, which turns that table into HTML, XLSX bytes or
 * PDF bytes. Display options come from the view JSON and fall back to fixed defaults when a key is
 * missing. The companion object's entry points create a fresh PivotChart for each request.
 */
package ambience
package dashboard.view.pivot

import ambience.api.I18NAPI
import ambience.dashboard.view.pivot.PivotChart.Context
import ambience.module.UserDB
import com.alvator.arch.Elixir
import com.alvator.coredata.Data.Field
import com.alvator.coredata.JsonOrdering
import com.alvator.json.JsonLens
import com.alvator.mongodb.BsonTransform
import com.alvator.pivot.{
  CubeTableColumnOptions, CubeTableOptions, CubeTableRowOptions, CubeTableStructure, Dataset, RangeHolder, Record,
  TupleSpace
}
import com.alvator.vdom.mutable.VElement
import com.alvator.vdom.HtmlBuilder
import com.alvator.webserver.I18N
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

class PivotChart(cxt: Context) {
  import PivotChart._
  import cxt._

  /**
   * Lazy, so Elixir is only asked for the API once lookup is called with a non-empty category.
   */
  lazy val i18nAPI: I18NAPI = Elixir.get[I18NAPI]

  /**
   * The steps run in sequence. buildTable is wrapped in Task so that any exception it throws
   * becomes a failed Task rather than escaping the caller.
   */
  def renderHtml(): Task[String] =
    for {
      data            <- PivotData.fetchData(user, language, json, filterAggregation, binningControls)
      substitutionMap <- buildSubstitutionMap(language, baseI18N, customI18N)
      table           <- Task(buildTable(substitutionMap, data))
    } yield buildHtml(table)

  def renderXlsx(): Task[Xlsx] = {
    val filename =
      // The title must be a JSON string. Otherwise the name falls back to "Pivot", so a title of
      // "Sales" gives "Sales.xlsx" and a missing or numeric title gives "Pivot.xlsx".
      JsonLens.root.selectDynamic("title").string.getOption(cxt.json).getOrElse("Pivot") + ".xlsx"

    for {
      data            <- PivotData.fetchData(user, language, json, filterAggregation, binningControls)
      substitutionMap <- buildSubstitutionMap(language, baseI18N, customI18N)
      table           <- Task(buildTable(substitutionMap, data))
    } yield buildXlsx(filename, table)
  }

  def renderPdf(): Task[Pdf] = {

    val filename =
      JsonLens.root.selectDynamic("title").string.getOption(cxt.json).getOrElse("Pivot") + ".pdf"

    for {
      data            <- PivotData.fetchData(user, language, json, filterAggregation, binningControls)
      substitutionMap <- buildSubstitutionMap(language, baseI18N, customI18N)
      table           <- Task(buildTable(substitutionMap, data))
    } yield buildPdf(filename, table)
  }

  /**
   * Base translations are loaded before custom ones, and because of ++ a custom entry replaces a
   * base entry with the same key. Only keys starting with "pivot." are kept, with that prefix
   * removed: "pivot.total" -> "Total" becomes "total" -> "Total", and "menu.total" is dropped.
   */
  def buildSubstitutionMap(
      language: I18N.Language, baseI18N: String, customI18N: String): Task[Map[String, String]] = {
    val all =
      for {
        base   <- lookup(language, baseI18N)
        custom <- lookup(language, customI18N)
      } yield base ++ custom

    all.map(_.filter(_._1.startsWith("pivot.")).map(kv => kv._1.stripPrefix("pivot.") -> kv._2))
  }

  def lookup(language: I18N.Language, i18n: String): Task[Map[String, String]] =
    // An empty category name skips the API call and yields an empty map, so either translation
    // category may be left blank.
    if (i18n.nonEmpty)
      i18nAPI.loadTranslations(I18NAPI.Language(language.value), I18NAPI.Category(i18n)).map(_.values)
    else
      Task.now(Map.empty)

  def buildTable(substitutionMap: Map[String, String], data: PivotData.Result): VElement = {
    // Row sorts come before column sorts. If a field is sorted in both, the later toMap entry (the
    // column's) wins.
    val sorts = data.rows.flatMap(pf => pf.sort.map(sort => pf.field -> sort)) ++
      data.columns.flatMap(pf => pf.sort.map(sort => pf.field -> sort))

    // Each Mongo document becomes a Record, and the holder uses the sort map to order each field's
    // value range.
    val rangeHolder = new MyRangeHolder(sorts.toMap, data.records.map(toPivotRecord))
    val tupleSpace  = new TupleSpace(rangeHolder)
    val options     = buildCubeTableOptions()
    val cubeTable   =
      new MyCubeTable(
          tupleSpace, data.rows.map(_.field), data.columns.map(_.field), data.measures, options)

    val cts = new CubeTableStructure(cubeTable, substitutionMap)

    cts.buildTable()
  }

  def buildHtml(table: VElement): String = HtmlBuilder.apply(table.toVNode)

  def buildXlsx(filename: String, table: VElement): Xlsx =
    Xlsx(filename, XlsxBuilder(table.toVNode))

  def buildPdf(filename: String, table: VElement): Pdf =
    Pdf(filename, PdfBuilder(table.toVNode))

  /**
   * When the view has no "options" object, every flag takes its default shown here.
   */
  def buildCubeTableOptions(): CubeTableOptions = {
    val options = JsonLens.root.selectDynamic("options")

    new CubeTableOptions(
      expandTree                 = options.selectDynamic("expandTree").boolean.getOption(json).getOrElse(true),
      collapseSingleLeafTotals   = options.selectDynamic("collapseSingleLeafTotals").boolean.getOption(json).getOrElse(false),
      measuresVertical           = options.selectDynamic("measuresVertical").boolean.getOption(json).getOrElse(false),
      showMeasureLabels          = options.selectDynamic("showMeasureLabels").boolean.getOption(json).getOrElse(false),
      rows                       = buildCubeTableRowOptions(),
      cols                       = buildCubeTableColumnOptions()
    )
  }

  private def buildCubeTableRowOptions(): CubeTableRowOptions = {
    import PivotData.opts
    val row = JsonLens.root.selectDynamic("options").selectDynamic("row")

    new CubeTableRowOptions(

      showRowLabels           = row.selectDynamic("showLabels").boolean.getOption(json).getOrElse(true),
      showRowRoot             = row.selectDynamic("showRoot").boolean.getOption(json).getOrElse(true),
      showRowTotals           = row.selectDynamic("showTotals").boolean.getOption(json).getOrElse(true),
      showRowTotalsBefore     = row.selectDynamic("showTotalsBefore").boolean.getOption(json).getOrElse(true),
      enforceRowHierarchy     = row.selectDynamic("enforceHierarchy").boolean.getOption(json).getOrElse(false),
      flattenRowHeaders       = row.selectDynamic("flattenHeaders").boolean.getOption(json).getOrElse(false),
      rowRootLabel            = row.selectDynamic("rootLabel").string.getOption(json).getOrElse("All"),
      rowTotalLabel           = row.selectDynamic("totalLabel").string.getOption(json).flatMap(opts),
      rowAliasMap             = PivotData.getRows(json).filter(_.label.trim.nonEmpty).map(r => (r.column, r.label)).toMap
    )
  }

  private def buildCubeTableColumnOptions(): CubeTableColumnOptions = {
    val column = JsonLens.root.selectDynamic("options").selectDynamic("column")

    new CubeTableColumnOptions(

      showColumnRoot          = column.selectDynamic("showRoot").boolean.getOption(json).getOrElse(true),
      showColumnTotals        = column.selectDynamic("showTotals").boolean.getOption(json).getOrElse(true),
      showColumnTotalsBefore  = column.selectDynamic("showTotalsBefore").boolean.getOption(json).getOrElse(true),
      enforceColumnHierarchy  = column.selectDynamic("enforceHierarchy").boolean.getOption(json).getOrElse(false),
      flattenColumnHeaders    = column.selectDynamic("flattenHeaders").boolean.getOption(json).getOrElse(false),
      columnRootLabel         = column.selectDynamic("rootLabel").string.getOption(json).getOrElse("All"),
      columnTotalLabel        = column.selectDynamic("totalLabel").string.getOption(json).flatMap(PivotData.opts)
    )
  }

  /**
   * The fields of the "_id" object become the record's grouping keys; a non-object _id gives an
   * empty id map. Every other field becomes a measure converted to JSON.
   */
  private def toPivotRecord(doc: Document): Record = Record(
    id = BsonTransform.toJson(doc[BsonValue]("_id")).asObject.map(_.toMap).getOrElse(Map()),
    measures = (doc - "_id").toMap.view.mapValues(BsonTransform.toJson).toMap
  )

  /**
   * pivotFields maps a field to the name of the measure that orders its values. The class also
   * serves as its own Dataset.
   */
  class MyRangeHolder(val pivotFields: Map[Field, String], val data: Seq[Record])
    extends RangeHolder
    with Dataset {

    val dataset: Dataset = this

    /**
     * Distinct values of the field across all record ids. Records without that key contribute
     * nothing, and the result is empty when there are no records.
     */
    def getRange(key: Field): Set[Json] =
      data.flatMap(_.id.get(key.name)).toSet

    /**
     * A field with a configured sort measure is ordered by that measure. Any other field is
     * ordered by its own values under JsonOrdering.
     */
    def getRangeSorted(key: Field): List[Json] =
      pivotFields.get(key) match {
        case Some(sortField) => sortPairs(sortField, key)
        case None            => getRange(key).toList.sorted(JsonOrdering)
      }

    // Distinct values of `key`, ordered by the record's `sortField` measure
    def sortPairs(sortField: String, key: Field): List[Json] =
      // A value whose records carry different sort measures is listed once, at the position of its
      // lowest measure. Records lacking the sort measure add nothing
      // to the range. Ties keep record order because sortBy is stable.
      data
        .flatMap(rec => rec.id.get(key.name).flatMap(k => rec.measures.get(sortField).map(sort => sort -> k)))
        .toList
        .distinct
        .sortBy(_._1)(JsonOrdering)
        .map(_._2)
        .distinct
  }
}

object PivotChart {

  /**
   * Holds the file name together with the generated file bytes for download.
   */
  final case class Xlsx(filename: String, bytes: Array[Byte])
  final case class Pdf(filename: String, bytes: Array[Byte])
  /**
   * The request fields are copied into vals here, so that `import cxt._` in PivotChart exposes
   * them by these names.
   */
  final case class Context(user: UserDB.User, language: I18N.Language, req: PivotRoute.Request) {
    val json: Json                     = req.view
    val filterAggregation: List[Json]  = req.filters
    val binningControls: List[String]  = req.binningControls
    val baseI18N: String               = req.baseI18N
    val customI18N: String             = req.customI18N
  }

  /**
   * Each call builds a new PivotChart, so nothing is shared between renders.
   */
  def renderHtml(cxt: Context): Task[String]  = new PivotChart(cxt).renderHtml()
  def renderXlsx(cxt: Context): Task[Xlsx]    = new PivotChart(cxt).renderXlsx()
  def renderPdf(cxt: Context):  Task[Pdf]     = new PivotChart(cxt).renderPdf()
}
