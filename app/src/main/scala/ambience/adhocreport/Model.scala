/*
 * Defines the data model of an ad hoc report and its circe JSON codecs. The model covers report
 * definitions, field filters, grouping and display fields, layout options, report and export
 * requests, and style and page settings. Most case classes get encoders and decoders derived with
 * the default configuration. Field filters, groups, cell properties and the enum-like layout,
 * preview and export types are hand-written instead, mostly to set their key names, their fallback
 * values and how they match strings. The top-level helpers build or decode single pieces of the
 * model from raw values or cursors. The types they return are the ones declared further down.
 */
package ambience.adhocreport

import scala.language.implicitConversions
import cats.syntax.apply.catsSyntaxTuple2Semigroupal
import io.circe._
import io.circe.syntax._
import io.circe.derivation._
import io.circe.generic.semiauto._

object Model {

  // ------------------------------------------------------------------------------------------
  // Field Types
  val fieldNameKeyEncoder: KeyEncoder[FieldName] = new KeyEncoder[FieldName] {
    def apply(key: FieldName): String = key.value
  }
  /**
   * Never fails: any key text, including an empty one, becomes a FieldName. It is not implicit,
   * like the key encoder above.
   */
  val fieldNameKeyDecoder: KeyDecoder[FieldName] = new KeyDecoder[FieldName] {
    def apply(key: String): Option[FieldName] = Some(FieldName(key))
  }
  def fieldNameFromString(name: String): FieldName = FieldName(name)
  // A field name stands wherever its text is expected (MongoDB paths, document keys).
  implicit def fieldNameToString(name: FieldName): String = name.value

  // ------------------------------------------------------------------------------------------
  // Field Descriptions

  // Fallback used when the field name itself is missing
  def adhocFieldNameDefault = Right("")
  /**
   * Wraps both name strings in FieldName so that callers can pass plain text.
   */
  private def adhocFieldFromParts(name: String, prettyName: String,
    sortField: String, show: Boolean) =
    AdhocField(FieldName(name), FieldName(prettyName), sortField, show)
  /**
   * Decodes an AdhocField whose name comes from outside the object, for example from the key under
   * which it was stored. It never fails, because each orElse also replaces a present value of the
   * wrong type. A missing or invalid prettyName or sortField becomes an empty string, and show
   * becomes true. For example, {"show": "x"} with name "price" yields AdhocField(price, "", "",
   * true).
   */
  def adhocFieldDecoder(c: HCursor, name: String) =
    for {
      prettyName <- c.downField("prettyName").as[String].orElse(Right(""))
      sortField <- c.downField("sortField").as[String].orElse(Right(""))
      show <- c.downField("show").as[Boolean].orElse(Right(true))
    } yield adhocFieldFromParts(name, prettyName, sortField, show)

  // First entry of a filter object, i.e. its type key and value
  def fieldFilterPairKey(json: JsonObject) = json.toList.headOption

  // ------------------------------------------------------------------------------------------
  // Groupings
  def dimGroupDecoder(c: HCursor, name: String) =
    // Every step is a Right, so this decoder cannot fail, and a wrongly typed value is treated
    // like a missing one. It reads the "columnProperties" key, not the "column" key that
    // DimGroup's own codec reads. A missing label falls back to the group name, so name "region"
    // with no label gives label "region".
    for {
      columnProperties <- Right(ColumnProperties(
        c.downField("columnProperties").downField("label").as[String].getOrElse(name),
        c.downField("columnProperties").downField("sort").as[String].getOrElse(""),
        c.downField("columnProperties").downField("alignment").as[String].getOrElse("left"),
        c.downField("columnProperties").downField("format").as[String].getOrElse("")))
      // The fallbacks here are the same as GroupProperties' defaults: the header is hidden and the
      // footer is shown.
      properties <- Right(GroupProperties(
        c.downField("properties").downField("showHeader").as[Boolean].getOrElse(false),
        c.downField("properties").downField("showFooter").as[Boolean].getOrElse(true)))
    } yield DimGroup(FieldName(name), columnProperties, properties)

  // ----------------------------------------------------------------------
  // Field Values
  def intValueJson(value: Int) = Json.fromInt(value)
  /**
   * Like the other *ValueNull helpers, this gives the JSON null used for a value that is absent.
   */
  def intValueNull = Json.Null
  def intValueWrap(value: Option[Int]) = IntValue(value)
  def longValueJson(value: Long) = Json.fromLong(value)
  def longValueNull = Json.Null
  def longValueWrap(value: Option[Long]) = LongValue(value)
  /**
   * fromDoubleOrNull turns NaN or an infinite value into JSON null, because JSON has no number
   * form for them.
   */
  def doubleValueJson(value: Double) = Json.fromDoubleOrNull(value)
  def doubleValueNull = Json.Null
  def doubleValueWrap(value: Option[Double]) = DoubleValue(value)
  def decimal128ValueJson(value: BigDecimal) = Json.fromBigDecimal(value)
  def decimal128ValueNull = Json.Null
  def decimal128ValueWrap(value: Option[BigDecimal]) = Decimal128Value(value)

  def previewFromName(name: String) = Preview.fromString(name)

  // ---------------------------------------------------------------------
  // Paths
  def pathToString(json: Json) = json.noSpaces
  /**
   * Keeps the elements in order. The first element is the top level of the path.
   */
  def pathFromList(paths: List[Json]): Path = Path(paths)

  // ------------------------------------------------------------------------------------------
  // The overall report layout types
  def layoutTypeFromId(layoutId: String) = LayoutType.fromString(layoutId)

  // Missing padding and size values default to 0.0
  def cellPropertiesDecoder(c: HCursor, cellType: String) =
    // Cannot fail: a missing or wrongly typed size becomes 0.0. The cell type text goes to
    // CellType.fromString unchanged.
    for {
      properties <- Right(CellProperties.Properties(
        c.downField("properties").downField("paddingTop").as[Double].getOrElse(0.0),
        c.downField("properties").downField("paddingRight").as[Double].getOrElse(0.0),
        c.downField("properties").downField("paddingBottom").as[Double].getOrElse(0.0),
        c.downField("properties").downField("paddingLeft").as[Double].getOrElse(0.0),
        c.downField("properties").downField("width").as[Double].getOrElse(0.0),
        c.downField("properties").downField("height").as[Double].getOrElse(0.0)))
    } yield CellProperties(CellType.fromString(cellType), properties)

  /**
   * Matches on the export id only. Any other text gives NoExport.
   */
  def exportTypeFromName(name: String) = ExportType.fromString(name)

  // ------------------------------------------------------------------------------------------
  // Report definition, sort fields, settings, data

  /**
   * Describe filter on fields.
   * Permits == between FieldFilter values under strict equality.
   */
  sealed trait FieldFilter derives CanEqual

  final case class DatasetDefinition(
                                      name: String
                                    )

  /**
   * A value class, so a FieldName is compared, hashed and stored by its text.
   */
  final case class FieldName(value: String) extends AnyVal

  object FieldName {
    // Field names are plain JSON strings
    implicit val codec: Decoder[FieldName] = new Decoder[FieldName] {
      // Decodes only from a JSON string. A number or an object fails instead of being turned into
      // text.
      def apply(c: HCursor): Decoder.Result[FieldName] = c.as[String].map(FieldName(_))
    }
    implicit val encoder: Encoder[FieldName] = Encoder.encodeString.contramap(_.value)
  }

  final case class AdhocField(
                               name: FieldName,
                               prettyName: FieldName,
                               sortField: String,
                               show: Boolean
                             )

  object AdhocField {
    /**
     * Strict counterpart of adhocFieldDecoder: all four keys must be present and correctly typed,
     * or decoding fails on the first bad one.
     */
    implicit val codec: Decoder[AdhocField] = new Decoder[AdhocField] {
      def apply(c: HCursor): Decoder.Result[AdhocField] =
        for {
          name <- c.downField("name").as[FieldName]
          prettyName <- c.downField("prettyName").as[FieldName]
          sortField <- c.downField("sortField").as[String]
          show <- c.downField("show").as[Boolean]
        } yield AdhocField(name, prettyName, sortField, show)
    }
    // Written with the four keys the decoder requires.
    implicit val encoder: Encoder[AdhocField] = Encoder.forProduct4("name", "prettyName", "sortField", "show")(
      (f: AdhocField) => (f.name, f.prettyName, f.sortField, f.show))
  }

  /**
   * fields and sortFields keep the order the user chose.
   */
  final case class AdhocReport(
                                name: String,
                                owner: String,
                                dataset: String,
                                fields: List[AdhocField],
                                settings: Settings,
                                sortFields: List[SortField]
                              )

  /**
   * order is a plain integer position.
   */
  final case class SortOrder(
                              name: String, order: Int
                            )

  object SortOrder {
    implicit val encoder: Encoder[SortOrder] = ConfiguredEncoder.derived[SortOrder](using Configuration.default)
    implicit val decoder: Decoder[SortOrder] = ConfiguredDecoder.derived[SortOrder](using Configuration.default)
  }

  final case class SortField(
                              sortField: String,
                              sortOrders: List[SortOrder]
                            )

  object SortField {
    implicit val encoder: Encoder[SortField] = ConfiguredEncoder.derived[SortField](using Configuration.default)
    implicit val decoder: Decoder[SortField] = ConfiguredDecoder.derived[SortField](using Configuration.default)
  }

  /**
   * The layout, data and table properties sit here. Predefine.apply copies the same three sections
   * to make a saved preset.
   */
  final case class Settings(
                             data: Data,
                             layout: Layout,
                             predefines: List[Predefine] = Nil,
                             derivatives: List[Derivative] = Nil,
                             tableProperties: TableProperties
                           )

  object Settings {
    implicit val encoder: Encoder[Settings] = ConfiguredEncoder.derived[Settings](using Configuration.default)
    implicit val decoder: Decoder[Settings] = ConfiguredDecoder.derived[Settings](using Configuration.default)
  }

  /**
   * filters restrict the rows, groups split them into nested sets, and fields are the displayed
   * columns.
   */
  final case class Data(
                         filters: List[SchemaField] = Nil,
                         fields: List[DimField] = Nil,
                         groups: List[DimGroup] = Nil
                       )

  object Data {
    implicit val encoder: Encoder[Data] = ConfiguredEncoder.derived[Data](using Configuration.default)
    implicit val decoder: Decoder[Data] = ConfiguredDecoder.derived[Data](using Configuration.default)
  }

  /**
   * Ties a typed schema field to one filter. The active flag allows the filter to be kept while it
   * is switched off.
   */
  final case class SchemaField(field: Field, active: Boolean, fieldFilter: FieldFilter)

  object SchemaField {
    implicit val encoder: Encoder[SchemaField] = ConfiguredEncoder.derived[SchemaField](using Configuration.default)
    implicit val decoder: Decoder[SchemaField] = ConfiguredDecoder.derived[SchemaField](using Configuration.default)
  }

  // ------------------------------------------------------------------------------------------
  // Layout, table properties, dimension fields, derivatives, predefines

  sealed trait LayoutType extends LayoutProperties:
    /**
     * All layout types share this value, because none of the layout objects overrides it.
     */
    val value: Int = -1

  /**
   * display is kept as text and resolved by ReportRequest.getDisplay. layoutType and preview use
   * the string codecs of their companions.
   */
  final case class Layout(display: String, layoutType: LayoutType, preview: Preview, theme: String)
  object Layout:
    implicit val encoder: Encoder[Layout] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[Layout] = ConfiguredDecoder.derived(using Configuration.default)

  final case class Row(show: Boolean, name: String)
  object Row:
    implicit val encoder: Encoder[Row] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[Row] = ConfiguredDecoder.derived(using Configuration.default)

  /**
   * allHeader and allFooter each pair a visibility flag with a name, for the report-wide header
   * and footer rows.
   */
  final case class TableProperties(title: String, allHeader: Row, allFooter: Row)
  object TableProperties:
    implicit val encoder: Encoder[TableProperties] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[TableProperties] = ConfiguredDecoder.derived(using Configuration.default)

  /** Describes a field used to group document sets.
   * Extending Product with Serializable keeps inferred types of mixed subtypes as DimFieldBase
   * instead of a wider intersection type.
   */
  sealed trait DimFieldBase extends Product with Serializable:
    def name: FieldName
    def columnProperties: ColumnProperties

  /**
   * By default a display field has no sort, no subtotal function and an empty JSON object for its
   * cell properties.
   */
  final case class DimField(
    name: FieldName,
    columnProperties: ColumnProperties = ColumnProperties(sort = DimFieldBase.NoSort),
    function: FieldFunction = FieldFunction(),
    cellProperties: Json = Json.obj()
  ) extends DimFieldBase

  object DimField:
    implicit val encoder: Encoder[DimField] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[DimField] = ConfiguredDecoder.derived(using Configuration.default)

  /**
   * A computed column. Its expression text is kept as given and is evaluated elsewhere.
   */
  final case class Derivative(
    name: String,
    expression: String,
    dataType: com.alvator.coredata.Data.Type,
    format: String,
    alignment: String
  )

  object Derivative:
    implicit val encoder: Encoder[Derivative] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[Derivative] = ConfiguredDecoder.derived(using Configuration.default)

  /**
   * Pairs a field name with its data type. SchemaField uses it to say which field a filter applies
   * to.
   */
  final case class Field(name: FieldName, dataType: com.alvator.coredata.Data.Type)
  object Field:
    implicit val encoder: Encoder[Field] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[Field] = ConfiguredDecoder.derived(using Configuration.default)

  /**
   * A saved preset of a report's layout, data and table properties, together with the adhoc fields
   * it used.
   */
  final case class Predefine(
    name: String,
    layout: Layout,
    data: Data,
    tableProperties: TableProperties,
    adhocFields: List[AdhocField]
  )
  object Predefine:
    /**
     * Copies only the layout, data and table properties of the settings. The settings' own
     * predefines and derivatives are left out, so presets do not nest.
     */
    def apply(name: String, settings: Settings, adhocFields: List[AdhocField]): Predefine =
      new Predefine(name, settings.layout, settings.data, settings.tableProperties, adhocFields)

    implicit val encoder: Encoder[Predefine] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[Predefine] = ConfiguredDecoder.derived(using Configuration.default)


  // ------------------------------------------------------------------------------------------
  // Field filters, groups, column properties, field functions

  object FieldFilter {
    // Each filter is written as a single-key object: { "<filter type>": { ...fields } }
    implicit val encoder: Encoder[FieldFilter] = new Encoder[FieldFilter] {
      // For example, FilterIntRange(Some(1), None) is written as
      // {"FilterIntRange":{"from":1,"to":null}}. An absent bound becomes JSON null.
      final def apply(filter: FieldFilter): Json = filter match {
        case FilterSet(values)   => Json.obj("FilterSet" -> Json.obj("values" -> values.asJson))
        case FilterContains(value) => Json.obj("FilterContains" -> Json.obj("value" -> value))
        case FilterIntRange(from, to) =>
          Json.obj("FilterIntRange" -> Json.obj("from" -> from.asJson, "to" -> to.asJson))
        case FilterLongRange(from, to) =>
          Json.obj("FilterLongRange" -> Json.obj("from" -> from.asJson, "to" -> to.asJson))
        case FilterDoubleRange(from, to) =>
          Json.obj("FilterDoubleRange" -> Json.obj("from" -> from.asJson, "to" -> to.asJson))
        case FilterDecimal128Range(from, to) =>
          Json.obj("FilterDecimal128Range" -> Json.obj("from" -> from.asJson, "to" -> to.asJson))
        case FilterTimeRange(from, to) =>
          // A present time is written as an object with hour, minute and second fields, and a
          // missing one as null. Date bounds use day, month and year, and a timestamp bound nests
          // both objects under "dmy" and "hms".
          Json.obj("FilterTimeRange" -> Json.obj("from" -> from.fold(Json.Null)(hmsJson), "to" -> to.fold(Json.Null)(hmsJson)))
        case FilterDateRange(from, to) =>
          Json.obj("FilterDateRange" -> Json.obj("from" -> from.fold(Json.Null)(dmyJson), "to" -> to.fold(Json.Null)(dmyJson)))
        case FilterTimestampRange(from, to) =>
          Json.obj("FilterTimestampRange" -> Json.obj("from" -> from.fold(Json.Null)(timestampJson), "to" -> to.fold(Json.Null)(timestampJson)))
      }
    }

    /**
     * Writes the three parts as separate integers with no range check.
     */
    private def hmsJson(v: HMSValue): Json =
      Json.obj("hour" -> Json.fromInt(v.hour), "minute" -> Json.fromInt(v.minute), "second" -> Json.fromInt(v.second))
    private def dmyJson(v: DMYValue): Json =
      Json.obj("day" -> Json.fromInt(v.day), "month" -> Json.fromInt(v.month), "year" -> Json.fromInt(v.year))
    private def timestampJson(v: TimestampValue): Json =
      Json.obj("dmy" -> dmyJson(v.dmy), "hms" -> hmsJson(v.hms))

    /**
     * Dispatches on the first key of the object, as read by pair. It handles the set, contains,
     * int, long, double and decimal filter types.
     */
    implicit val decoder: Decoder[FieldFilter] = new Decoder[FieldFilter] {
      final def apply(c: HCursor): Decoder.Result[FieldFilter] =
        pair(c) match {
          // Fails if "values" is missing or is not an array. The array elements are kept as raw
          // JSON, so mixed types pass.
          case Some(("FilterSet", json)) => json.hcursor.get[List[Json]]("values").map(FilterSet(_))
          case Some(("FilterContains", json)) => json.hcursor.get[Json]("value").map(FilterContains(_))
          // Both bounds must be present, either as numbers of the right type or as null. mapN over
          // the two Either results stops at the first failure.
          case Some(("FilterIntRange", json)) =>
            (json.hcursor.get[Option[Int]]("from"), json.hcursor.get[Option[Int]]("to")).mapN(FilterIntRange.apply)
          case Some(("FilterLongRange", json)) =>
            (json.hcursor.get[Option[Long]]("from"), json.hcursor.get[Option[Long]]("to")).mapN(FilterLongRange.apply)
          case Some(("FilterDoubleRange", json)) =>
            (json.hcursor.get[Option[Double]]("from"), json.hcursor.get[Option[Double]]("to"))
              .mapN(FilterDoubleRange.apply)
          case Some(("FilterDecimal128Range", json)) =>
            (json.hcursor.get[Option[BigDecimal]]("from"), json.hcursor.get[Option[BigDecimal]]("to"))
              .mapN(FilterDecimal128Range.apply)
          // Reached when the input is not an object, when the object is empty, or when its first
          // key names no filter type handled above.
          case _ => Left(DecodingFailure("FieldFilter", c.history))
        }
    }

    /**
     * Gives the first key and value of the object, or None if the cursor is not on an object or
     * the object has no keys.
     */
    private[adhocreport] def pair(c: HCursor): Option[(String, Json)] =
      c.value.asObject.flatMap(fieldFilterPairKey)
  }

  /**
   * An empty list of values is the default.
   */
  final case class FilterSet(values: List[Json] = Nil)     extends FieldFilter
  final case class FilterContains(value: Json = Json.Null) extends FieldFilter
  /**
   * Filter given as a range.
   */
  sealed trait FilterRange                                 extends FieldFilter

  /**
   * Each bound is optional. None means that side of the range is open.
   */
  case class FilterIntRange(
    from: Option[Int] = None,
    to: Option[Int] = None
  ) extends FilterRange

  case class FilterLongRange(
    from: Option[Long] = None,
    to: Option[Long] = None
  ) extends FilterRange

  case class FilterDoubleRange(from: Option[Double] = None, to: Option[Double] = None)
    extends FilterRange

  case class FilterDecimal128Range(
    from: Option[BigDecimal] = None,
    to: Option[BigDecimal] = None
  ) extends FilterRange

  /**
   * The sort strings are stored as text in ColumnProperties.sort.
   */
  object DimFieldBase {
    val AscSort  = "ascending"
    val DescSort = "descending"
    val NoSort   = ""
    /**
     * NoSort comes first in the list, so "no sort" is the first choice offered.
     */
    val Sorts    = List(NoSort, AscSort, DescSort)

    /**
     * Carries over only the name. The group's column properties are dropped, and the DimField
     * default with no sort applies.
     */
    implicit def toDimField(group: DimGroup): DimField = DimField(group.name)

    /**
     * Carries over only the name. The field's column properties, function and cell properties are
     * dropped, and the group defaults (ascending sort, hidden header, shown footer) apply.
     */
    implicit def toDimGroup(field: DimField): DimGroup = DimGroup(field.name)
  }


  object DimGroup {
    // Column properties are read from the "column" key; missing values fall back to the defaults.
    implicit val codec: Decoder[DimGroup] = new Decoder[DimGroup] {
      // The name must be a string. For example, {"name":"city"} decodes to DimGroup(city) with an
      // ascending sort, a hidden header and a shown footer.
      final def apply(c: HCursor): Decoder.Result[DimGroup] = {
        val properties = c.downField("properties")
        for {
          name             <- c.get[String]("name")
          // A present "column" value that is not valid column properties fails the whole group
          // instead of falling back.
          columnProperties <- c.getOrElse[ColumnProperties]("column")(ColumnProperties(sort = DimFieldBase.AscSort))
          showHeader       <- properties.getOrElse[Boolean]("showHeader")(false)
          showFooter       <- properties.getOrElse[Boolean]("showFooter")(true)
        } yield DimGroup(FieldName(name), columnProperties, GroupProperties(showHeader, showFooter))
      }
    }
    // Written under the keys the decoder reads: the column properties under "column".
    implicit val encoder: Encoder[DimGroup] = new Encoder[DimGroup] {
      // The name is written as a plain string under "name", matching what the decoder requires.
      final def apply(g: DimGroup): Json = Json.obj(
        "name" -> Json.fromString(g.name.value),
        "column" -> g.columnProperties.asJson,
        "properties" -> Json.obj(
          "showHeader" -> Json.fromBoolean(g.properties.showHeader),
          "showFooter" -> Json.fromBoolean(g.properties.showFooter)))
    }
  }

  /** Describes a group of document sets. */
  final case class DimGroup(
    name: FieldName,
    columnProperties: ColumnProperties =
      ColumnProperties(sort = DimFieldBase.AscSort),
    properties: GroupProperties = GroupProperties()
  ) extends DimFieldBase

  /** Describes the structure of a group. */
  final case class GroupProperties(
    showHeader: Boolean = false,
    showFooter: Boolean = true
  )

  /**
   * Written as a JSON object with the four column keys.
   */
  object ColumnProperties {
    implicit val encoder: Encoder[ColumnProperties] = Encoder.AsObject.derived
    implicit val decoder: Decoder[ColumnProperties] = Decoder.derived
  }

  /** Describes the structure of a column. */
  final case class ColumnProperties(
    label: String = "",
    sort: String = DimFieldBase.NoSort,
    alignment: String = "left",
    format: String = ""
  )

  /** `name` is the selected sub-total function name. `show` indicates whether or not to subtotal. */
  final case class FieldFunction(name: String = "", show: Boolean = false)

  /**
   * Written as an object with "name" and "show".
   */
  object FieldFunction {
    implicit val encoder: Encoder[FieldFunction] = Encoder.AsObject.derived
    implicit val decoder: Decoder[FieldFunction] = Decoder.derived

    /**
     * The empty string in each list stands for "no function". Only numeric fields get Sum, Min,
     * Max and Median in addition to Count.
     */
    val basicFunctions    = List("", "Count")
    val numericFunctions  = List("", "Count", "Sum", "Min", "Max", "Median")
    val dateTimeFunctions = List("", "Count")
  }

  // ------------------------------------------------------------------------------------------
  // Range filters, value wrappers (int, long, double, decimal, date, time,
  // timestamp) and the display and preview options of the Model object.

  case class FilterTimeRange(
      from: Option[HMSValue] = None,
      to: Option[HMSValue] = None
  ) extends FilterRange
  case class FilterDateRange(
      from: Option[DMYValue] = None,
      to: Option[DMYValue] = None
  ) extends FilterRange
  case class FilterTimestampRange(
      from: Option[TimestampValue] = None,
      to: Option[TimestampValue] = None
  ) extends FilterRange

  /**
   * Wraps an optional number. None is written as JSON null, and null decodes back to None.
   */
  final case class IntValue(value: Option[Int] = None) extends AnyVal
  object IntValue {
    implicit val encoder: Encoder[IntValue] = new Encoder[IntValue] {
      final def apply(a: IntValue): Json = Encoder[Option[Int]].apply(a.value)
    }
    implicit val decoder: Decoder[IntValue] = new Decoder[IntValue] {
      final def apply(c: HCursor): Decoder.Result[IntValue] =
        c.as[Option[Int]].map(IntValue(_))
    }
  }
  final case class LongValue(value: Option[Long] = None) extends AnyVal
  object LongValue {
    implicit val encoder: Encoder[LongValue] = new Encoder[LongValue] {
      final def apply(a: LongValue): Json = Encoder[Option[Long]].apply(a.value)
    }
    implicit val decoder: Decoder[LongValue] = new Decoder[LongValue] {
      final def apply(c: HCursor): Decoder.Result[LongValue] =
        c.as[Option[Long]].map(LongValue(_))
    }
  }
  /**
   * A NaN or infinite double cannot be written as a JSON number.
   */
  final case class DoubleValue(value: Option[Double] = None) extends AnyVal
  object DoubleValue {
    implicit val encoder: Encoder[DoubleValue] = new Encoder[DoubleValue] {
      final def apply(a: DoubleValue): Json =
        Encoder[Option[Double]].apply(a.value)
    }
    implicit val decoder: Decoder[DoubleValue] = new Decoder[DoubleValue] {
      final def apply(c: HCursor): Decoder.Result[DoubleValue] =
        c.as[Option[Double]].map(DoubleValue(_))
    }
  }
  final case class Decimal128Value(value: Option[BigDecimal] = None)
      extends AnyVal
  object Decimal128Value {
    implicit val encoder: Encoder[Decimal128Value] =
      new Encoder[Decimal128Value] {
        final def apply(a: Decimal128Value): Json =
          Encoder[Option[BigDecimal]].apply(a.value)
      }
    implicit val decoder: Decoder[Decimal128Value] =
      new Decoder[Decimal128Value] {
        final def apply(c: HCursor): Decoder.Result[Decimal128Value] =
          c.as[Option[BigDecimal]].map(Decimal128Value(_))
      }
  }
  /**
   * Plain holders for the parts of a date, a time and a timestamp. Nothing here checks the ranges
   * of the parts.
   */
  final case class DMYValue(day: Int, month: Int, year: Int)
  final case class HMSValue(hour: Int, minute: Int, second: Int)
  final case class TimestampValue(dmy: DMYValue, hms: HMSValue)

  trait Display extends LayoutProperties {
    /**
     * Equality is by id only; names and values are ignored.
     * Equality is by id alone, so a CustomDisplay with id "single-page" matches SinglePageDisplay
     * whatever its name and value.
     */
    def isEqual(display: Display): Boolean = this.id == display.id
    def isEqual(displayId: String): Boolean = this.id == displayId
  }
  /**
   * Its value of Int.MaxValue puts no practical limit on the rows of one page.
   */
  case object SinglePageDisplay extends Display {
    val id = "single-page"
    val name = "Single Page"
    val value: Int = Int.MaxValue
  }
  final case class CustomDisplay(id: String, name: String, value: Int)
      extends Display

  sealed trait Preview extends LayoutProperties
  /**
   * The three preview choices are also read as the row limit in ReportRequest.getLimit.
   */
  case object Preview500 extends Preview {
    val id = "row-500"
    val name = "Preview 500 Rows"
    val value = 500
  }
  case object PreviewAll extends Preview {
    val id = "row-all"
    val name = "Preview All Rows"
    val value = Int.MaxValue
  }
  case object NoPreview extends Preview {
    val id = "row-none"
    val name = "No Preview"
    val value = 0
  }

  // ------------------------------------------------------------------------------------------
  // Report request, drill-down path, layout types, row style

  final case class ReportRequest(
    reportTitle: String,
    reportId: String,
    adhocFields: List[AdhocField],
    filters: List[SchemaField],
    groups: List[DimGroup],
    fields: List[DimField],
    derivatives: List[Derivative],
    layoutType: LayoutType,
    display: String,
    preview: Preview,
    tableProperties: TableProperties,
    datasetName: String,
    timeZone: String,
    calendar: String,
    uuid: String,
    showingPage: Int = 0,
    drillDownPath: Path = Path(Nil),
    exportType: ExportType = NoExport,
    pageFormat: Option[PageFormat] = None) {
    /**
     * Resolves the stored display text each time this method is called.
     */
    def getDisplay: Display =
      ReportDisplay.fromString(display)

    /**
     * NoPreview gives Some(0) and Preview500 gives Some(500). PreviewAll gives None, so no limit
     * is applied.
     */
    def getLimit: Option[Int] = preview match {
      case NoPreview => Some(preview.value)
      case Preview500 => Some(preview.value)
      case _ => None
    }

    /**
     * Built from the uuid, so each request gets its own collection name, for example "adhoc-rep-"
     * followed by the uuid.
     */
    val cltnName: String = s"adhoc-rep-$uuid"

    // The Id field is replaced by the OriginalId field
    val fieldsIdHandled: List[DimField] = fields.map(f =>
      if (f.name.value == Util.Id) f.copy(name = FieldName(Util.OriginalId)) else f
    )

    /**
     * The group names in group order.
     */
    val groupNames: List[String] = groups.map(_.name.value)
    /**
     * The same names after Util.handleId. hasOriginalId checks these handled lists.
     */
    val groupNamesIdHandled: List[String] = Util.handleId(groupNames)
    val fieldNames: List[String] = fields.map(_.name.value)
    val fieldNamesIdHandled: List[String] = Util.handleId(fieldNames)
    /**
     * True when any handled group or field name equals Util.OriginalId.
     */
    val hasOriginalId: Boolean = (groupNamesIdHandled ++ fieldNamesIdHandled).contains(Util.OriginalId)
    // Field name to its sort field, only for fields that have a sort field
    val sortFieldMap: Map[FieldName, FieldName] = adhocFields.map(ar => ar.name -> FieldName(ar.sortField)).filter(_._2.value.nonEmpty).toMap
    /**
     * The target sort field names. They come from a Map, so their order is not tied to the order
     * of adhocFields.
     */
    val sortFields: List[String] = sortFieldMap.values.toList.map(_.value)

    /**
     * Only groups and fields count. A request that has filters or derivatives but no groups and no
     * fields is still blank.
     */
    def isBlank: Boolean =
      groups.isEmpty && fields.isEmpty
  }
  object ReportRequest {
    implicit lazy final val encoder: Encoder[ReportRequest] = ConfiguredEncoder.derived(using Configuration.default)
    implicit lazy final val decoder: Decoder[ReportRequest] = ConfiguredDecoder.derived(using Configuration.default)
  }

  /**
   * A drill-down path of the key values chosen at each level, with the first element at the top
   * level.
   */
  final case class Path(values: List[Json]) {
    val length: Int = values.length
    val lastOpt: Option[Json] = values.lastOption
    val isEmpty: Boolean = values.isEmpty

    /**
     * Drops the deepest level. A path of one element gives None rather than an empty path, so the
     * top level cannot be removed this way.
     */
    def dropRightOpt: Option[Path] =
      if (values.size > 1) Some(Path(values.dropRight(1))) else None

    /**
     * Ends in a colon, so it is right-associative: a :: b prepends path a to path b and gives a's
     * values followed by b's.
     */
    def ::(p: Path): Path = Path(p.values ++ values)

    /**
     * Renders the levels as text joined by " -> ". For example, ["West", 3] gives "West -> 3".
     * Strings appear without quotes.
     */
    override def toString: String =
      values.map {
        case Json.Null => "null"
        case Json.True => "true"
        case Json.False => "false"
        case json if json.isNumber => json.asNumber.get.toString
        case json if json.isString => json.asString.get
        // Each array element uses the Json toString form, while the array itself is shown in
        // square brackets.
        case json if json.isArray => json.asArray.get.mkString("[", ",", "]")
        case json if json.isObject => json.asObject.get.toMap.mkString("{", ",", "}")
      }.mkString(" -> ")
  }
  object Path {
    /**
     * Written and read as a bare JSON array, with no wrapping object.
     */
    implicit final val encoder: Encoder[Path] =
      Encoder[List[Json]].contramap[Path](_.values)

    implicit final val decoder: Decoder[Path] =
      Decoder[List[Json]].map(Path(_))
  }

  /**
   * Each layout type can be picked by its id or by its display name.
   */
  case object AlignLeft extends LayoutType {
    val id: String = "align-left"
    val name: String = "Align Left"
  }
  case object Block extends LayoutType {
    val id: String = "block"
    val name: String = "Block"
  }
  case object DrillDown extends LayoutType {
    val id: String = "drill-down"
    val name: String = "Drill-Down"
  }
  case object MasterDetail extends LayoutType {
    val id: String = "master-detail"
    val name: String = "Master-Detail"
  }
  case object Step extends LayoutType {
    val id: String = "step"
    val name: String = "Step"
  }
  case object Summary extends LayoutType {
    val id: String = "summary"
    val name: String = "Summary"
  }
  case object BlankLayout extends LayoutType {
    val id: String = "blank-layout"
    val name: String = "Blank-Layout"
  }
  object LayoutType {
    /**
     * Accepts either the id or the name. For example, both "drill-down" and "Drill-Down" give
     * DrillDown.
     */
    def fromString(layoutId: String): LayoutType = layoutId match {
      case AlignLeft.id | AlignLeft.name => AlignLeft
      case Block.id | Block.name => Block
      case DrillDown.id | DrillDown.name => DrillDown
      case MasterDetail.id | MasterDetail.name => MasterDetail
      case Step.id | Step.name => Step
      case Summary.id | Summary.name => Summary
      // Any unmatched text is logged to standard output and falls back to Block, so decoding a
      // layout type never fails on a string.
      case other =>
        println(s"Unknown layout type: $other. Set default as Block layout type")
        Block
    }
    /**
     * Never fails on a string, because fromString always returns a layout type.
     */
    implicit final val codec: Decoder[LayoutType] =
      Decoder[String].map(x => LayoutType.fromString(x))
    // Written as the id, which fromString reads back.
    implicit final val encoder: Encoder[LayoutType] = Encoder.encodeString.contramap(_.id)
  }

  object Preview {
    /**
     * Accepts the display name or the id. For example, "row-all" and "Preview All Rows" both give
     * PreviewAll.
     */
    def fromString(name: String): Preview = name match {
      case Preview500.name | Preview500.id => Preview500
      case PreviewAll.name | PreviewAll.id => PreviewAll
      case NoPreview.name | NoPreview.id => NoPreview
      // Any other text, including an empty string, falls back to the 500-row preview.
      case _ => Preview500
    }
    implicit final val codec: Decoder[Preview] =
      Decoder[String].map(x => Preview.fromString(x))
    implicit final val encoder: Encoder[Preview] = Encoder.encodeString.contramap(_.id)
  }

  /**
   * id is the stable text key that the encoders write, name is the label shown to users, and value
   * is a number whose meaning depends on the type.
   */
  sealed trait LayoutProperties {
    val id: String
    val name: String
    val value: Int
  }

  /**
   * style is a map of style properties for the row, and cells holds one map per cell in order.
   */
  final case class RowStyle(className: String, style: Map[String, String], cells: List[Map[String, String]]) {
    /**
     * Splits on single spaces. For example, "row total" gives Set("row", "total"), and two spaces
     * in a row add an empty entry.
     */
    def classNameSet: Set[String] = className.split(" ").toSet
  }
  object RowStyle {
    implicit lazy final val encoder: Encoder[RowStyle] = ConfiguredEncoder.derived(using Configuration.default)
    implicit lazy final val decoder: Decoder[RowStyle] = ConfiguredDecoder.derived(using Configuration.default)
  }

  // ------------------------------------------------------------------------------------------
  // Export request, style information, cell properties, export types, page format

  final case class ExportRequest(id: String, cltnName: String, zoneId: String,
                                 calendar: String, styleInfo: StyleInfo, reportRequest: ReportRequest)

  /**
   * Uses field names as keys, without the default configuration used by the other derived codecs.
   */
  object ExportRequest {
    implicit final lazy val encoder: Encoder[ExportRequest] = deriveEncoder
    implicit final lazy val decoder: Decoder[ExportRequest] = deriveDecoder
  }

  /**
   * Carries the layout name, the report-wide styles and the style of each row, in row order.
   */
  final case class StyleInfo(layout: String, style: Map[String, String], rows: List[RowStyle])

  object StyleInfo {
    implicit final lazy val encoder: Encoder[StyleInfo] = deriveEncoder
    implicit final lazy val decoder: Decoder[StyleInfo] = deriveDecoder
  }

  //<editor-fold desc="Model for style information">

  final case class CellProperties(`type`: CellType, properties: CellProperties.Properties)

  object CellProperties {

    final case class Properties(paddingTop: Double = 0, paddingRight: Double = 0, paddingBottom: Double = 0,
                                paddingLeft: Double = 0, width: Double = 0, height: Double = 0)

    /**
     * Writes the cell type twice: its id under "type" and its display name under "name". The
     * decoder reads only "type".
     */
    implicit val encoder: Encoder[CellProperties] = new Encoder[CellProperties] {
      final def apply(cell: CellProperties): Json = Json.obj(
        "type" -> Json.fromString(cell.`type`.id),
        "name" -> Json.fromString(cell.`type`.name),
        "properties" -> Json.obj(
          "paddingTop" -> Json.fromDoubleOrNull(cell.properties.paddingTop),
          "paddingRight" -> Json.fromDoubleOrNull(cell.properties.paddingRight),
          "paddingBottom" -> Json.fromDoubleOrNull(cell.properties.paddingBottom),
          "paddingLeft" -> Json.fromDoubleOrNull(cell.properties.paddingLeft),
          "width" -> Json.fromDoubleOrNull(cell.properties.width),
          "height" -> Json.fromDoubleOrNull(cell.properties.height)
        )
      )
    }

    /**
     * A missing or null padding or size becomes 0.0. This also covers values written as null by
     * the encoder for NaN. A present value that is not a number fails the decode.
     */
    implicit val decoder: Decoder[CellProperties] = new Decoder[CellProperties] {
      final def apply(c: HCursor): Decoder.Result[CellProperties] = {
        // This is a cursor, not a value, so a missing "properties" object leaves every size to
        // fall back instead of failing.
        val props = c.downField("properties")
        for {
          cellType <- c.downField("type").as[String]
          paddingTop <- props.getOrElse[Double]("paddingTop")(0.0)
          paddingRight <- props.getOrElse[Double]("paddingRight")(0.0)
          paddingBottom <- props.getOrElse[Double]("paddingBottom")(0.0)
          paddingLeft <- props.getOrElse[Double]("paddingLeft")(0.0)
          width <- props.getOrElse[Double]("width")(0.0)
          height <- props.getOrElse[Double]("height")(0.0)
        } yield CellProperties(CellType.fromString(cellType),
          Properties(paddingTop, paddingRight, paddingBottom, paddingLeft, width, height))
      }
    }
  }
  //</editor-fold>

  sealed trait ExportType {
    def id: String
  }
  object ExportType {

    /**
     * Matches ids only: "xlsx" gives XLSXType and "pdf" gives PDFType. Any other text, including
     * an empty string, gives NoExport.
     */
    def fromString(name: String): ExportType = name match {
      case XLSXType.id => XLSXType
      case PDFType.id => PDFType
      case _ => NoExport
    }

    /**
     * Never fails on a string. A value that is not a string still fails.
     */
    implicit val codec: Decoder[ExportType] = new Decoder[ExportType] {
      final def apply(c: HCursor): Decoder.Result[ExportType] = c.as[String].map(fromString)
    }
    implicit val encoder: Encoder[ExportType] = Encoder.encodeString.contramap(_.id)
  }

  /**
   * Its empty id is what the encoder writes for "no export", and fromString turns it back into
   * NoExport.
   */
  case object NoExport extends ExportType {
    override val id: String = ""
  }
  case object XLSXType extends ExportType {
    override val id: String = "xlsx"
  }
  case object PDFType extends ExportType {
    override val id: String = "pdf"
  }

  /**
   * The sizes and margins are numbers in measureUnit. The header, footer and table options stay as
   * raw JSON objects.
   */
  case class PageFormat(format: String,
                        orientation: String,
                        measureUnit: String,
                        width: Float,
                        height: Float,
                        marginLeft: Float,
                        marginRight: Float,
                        marginTop: Float,
                        marginBottom: Float,
                        footerOption: Json = Json.obj(),
                        headerOption: Json = Json.obj(),
                        tableOption: Json = Json.obj())

  object PageFormat {
    /**
     * Derived with field names as keys. The three option fields are written as raw JSON.
     */
    implicit val encoder: Encoder[PageFormat] = deriveEncoder
    implicit val decoder: Decoder[PageFormat] = deriveDecoder
  }

}
