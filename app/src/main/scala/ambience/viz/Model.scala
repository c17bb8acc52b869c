/*
 * Defines the model for saved visualisations and the circe JSON codecs that fix its wire shape. A
 * Visualisation ties a DatasetId to Settings, whose Data holds schema fields with per-field
 * filters, the row, column and measure assignments, and dimension filters keyed by FieldName.
 * Hand-written encoders and decoders set the JSON layout: a FieldFilter becomes a one-key object
 * named after its kind, dimFilters becomes an object keyed by the plain field name, and the
 * optional number wrappers become a bare number or null. IO maps a JSON reply onto an IOCode,
 * falling back to MarshallingError when the read yields no value.
 */
package ambience.viz

import com.alvator.coredata.{Data => Coredata}

object Model {
  /**
   * Sealed, so every outcome is one of the case objects below and a match over them can be checked
   * as complete.
   */
  sealed trait IOCode
  final case object Success         extends IOCode
  final case object NotOwner        extends IOCode
  final case object AlreadyExists   extends IOCode
  final case object NotFound        extends IOCode
  final case object AccessDenied    extends IOCode
  final case object InvalidName     extends IOCode
  final case object InvalidContent  extends IOCode
  final case object MarshallingError extends IOCode

  object IO {
    import io.circe.generic.auto._

    /**
     * A reply that Pickler cannot read as an IOCode becomes MarshallingError, so a failed read
     * still hands the caller a code rather than an error value.
     */
    def toIOCode(json: String): IOCode = Pickler.read[IOCode](json) getOrElse MarshallingError
  }

  final case class DatasetChoices(
    name:          String,
    subsets:       Set[String]
  )

  final case class DatasetDefinition(
    name:            String,
    subset:          String
  )

  /**
   * Joins an owner and a name to the dataset subset being drawn and the settings used to draw it.
   */
  final case class Visualisation(
    name:            String,
    owner:           String,
    datasetId:       DatasetId,
    settings:        Settings
  )

  /**
   * The options field is kept as raw JSON, so each visualisation can carry its own option shape
   * without this model knowing it.
   */
  final case class Settings(
    vizId:           String,
    palette:         String,
    data:            Data,
    options:         io.circe.Json
  )

  object Settings {
    import io.circe._, io.circe.syntax._

    implicit val encoder: Encoder[Settings] = new Encoder[Settings] {
      // The four keys written here must match the four that the decoder below reads back.
      final def apply(a: Settings): Json = Json.obj(
        "vizId"   -> Json.fromString(a.vizId),
        "palette" -> Json.fromString(a.palette),
        "data"    -> a.data.asJson,
        "options" -> a.options
      )
    }

    implicit val decoder: Decoder[Settings] = new Decoder[Settings] {
      final def apply(c: HCursor): Decoder.Result[Settings] =
        // Every key is required: the Either for-comprehension stops at the first missing or
        // ill-typed field and returns that failure for the whole Settings.
        for {
          vizId   <- c.downField("vizId").as[String]
          palette <- c.downField("palette").as[String]
          data    <- c.downField("data").as[Data]
          options <- c.downField("options").as[Json]
        } yield Settings(vizId, palette, data, options)
    }
  }

  /**
   * Every field has an empty default, so Data() is a layout with nothing placed and nothing
   * filtered.
   */
  final case class Data(
    fields:           List[SchemaField] = Nil,
    rows:             List[DimRowField] = Nil,
    columns:          List[DimColumnField] = Nil,
    measures:         List[DimMeasureField] = Nil,
    dimFilters:       Map[FieldName, DimFilter] = Map.empty[FieldName, DimFilter]
  )

  object Data {
    import io.circe._, io.circe.generic.auto._, io.circe.syntax._

    /**
     * Keyed by f.fieldName, so adding a filter for a field that already has one replaces it; for
     * example, adding DimFilter(FieldName("a"), values = List(1)) over an existing filter on "a"
     * leaves a single entry. The curried form gives a Data => Data once the filter is supplied.
     */
    def withFilter(f: DimFilter)(data: Data): Data = data.copy(dimFilters = data.dimFilters + (f.fieldName -> f))

    /**
     * Removing a name that has no filter returns data with the same contents.
     */
    def withoutFilter(fieldName: FieldName)(data: Data): Data = data.copy(dimFilters = data.dimFilters - fieldName)

    implicit val encoder: Encoder[Data] = new Encoder[Data] {
      final def apply(a: Data): Json = Json.obj(
        "fields"     -> Json.fromValues(a.fields.map(_.asJson)),
        "rows"       -> Json.fromValues(a.rows.map(_.asJson)),
        "columns"    -> Json.fromValues(a.columns.map(_.asJson)),
        "measures"   -> Json.fromValues(a.measures.map(_.asJson)),
        // filters are keyed by the plain field name
        "dimFilters" -> Json.fromFields(a.dimFilters.map { case (f, d) => f.value -> d.asJson })
      )
    }

    implicit val decoder: Decoder[Data] = new Decoder[Data] {
      final def apply(c: HCursor): Decoder.Result[Data] =
        for {
          fields     <- c.downField("fields").as[List[SchemaField]]
          rows       <- c.downField("rows").as[List[DimRowField]]
          columns    <- c.downField("columns").as[List[DimColumnField]]
          measures   <- c.downField("measures").as[List[DimMeasureField]]
          // Read first as a String-keyed map, then each key is wrapped in FieldName, mirroring the
          // encoder that writes f.value. All five keys must be present, even though the
          // constructor has defaults; a body without "rows" fails.
          dimFilters <- c.downField("dimFilters").as[Map[String, DimFilter]].map(kvs => kvs.map(kv => FieldName(kv._1) -> kv._2))
        } yield Data(fields, rows, columns, measures, dimFilters)
    }
  }

  /**
   * Pairs a schema field with whether it is in use and the filter set on it.
   */
  final case class SchemaField(
    field:             Field,
    active:            Boolean,
    fieldFilter:       FieldFilter
  )

  object SchemaField {
    import io.circe._, io.circe.generic.auto._, io.circe.syntax._

    implicit val encoder: Encoder[SchemaField] = new Encoder[SchemaField] {
      final def apply(a: SchemaField): Json = Json.obj(
        "field"       -> a.field.asJson,
        "active"      -> Json.fromBoolean(a.active),
        "fieldFilter" -> a.fieldFilter.asJson
      )
    }

    implicit val decoder: Decoder[SchemaField] = new Decoder[SchemaField] {
      final def apply(c: HCursor): Decoder.Result[SchemaField] =
        for {
          field       <- c.downField("field").as[Field]
          active      <- c.downField("active").as[Boolean]
          fieldFilter <- c.downField("fieldFilter").as[FieldFilter]
        } yield SchemaField(field, active, fieldFilter)
    }
  }

  /**
   * prettyName is optional and falls back to None when not given.
   */
  final case class Field(
    name:            FieldName,
    dataType:        Coredata.Type,
    prettyName:      Option[FieldName] = None
  )

  /**
   * Lets a Map keyed by FieldName encode as a JSON object whose keys are the raw strings.
   */
  implicit val fieldNameKeyEncoder: io.circe.KeyEncoder[FieldName] = new io.circe.KeyEncoder[FieldName] {
    final def apply(key: FieldName): String = key.value
  }

  implicit val fieldNameKeyDecoder: io.circe.KeyDecoder[FieldName] = new io.circe.KeyDecoder[FieldName] {
    // Accepts every key, the empty string included, so decoding a map key never fails here.
    final def apply(key: String): Option[FieldName] = Some(FieldName(key))
  }

  final case class FieldName(
    value:           String
  ) extends AnyVal

  object FieldName {
    import io.circe._

    /**
     * Writes a FieldName as a bare JSON string rather than an object with a "value" key, and reads
     * it back the same way.
     */
    implicit val codec: Encoder[FieldName] with Decoder[FieldName] = new Encoder[FieldName] with Decoder[FieldName] {
      def apply(a: FieldName): Json = Encoder.encodeString(a.value)
      def apply(c: HCursor): Decoder.Result[FieldName] = Decoder.decodeString(c).map(FieldName(_))
    }
  }

  final case class FieldDataType(
    value:           String
  ) extends AnyVal

  sealed trait FieldFilter
  final case class FilterSet(
    values:          List[io.circe.Json] = Nil
  ) extends FieldFilter

  final case class FilterContains(
    value:           io.circe.Json = io.circe.Json.Null
  ) extends FieldFilter

  sealed trait FilterRange extends FieldFilter

  case class FilterIntRange(
    from:            Option[Int] = None,
    to:              Option[Int] = None
  ) extends FilterRange

  case class FilterLongRange(
    from:            Option[Long] = None,
    to:              Option[Long] = None
  ) extends FilterRange

  case class FilterDoubleRange(
    from:            Option[Double] = None,
    to:              Option[Double] = None
  ) extends FilterRange

  case class FilterDecimal128Range(
    from:            Option[BigDecimal] = None,
    to:              Option[BigDecimal] = None
  ) extends FilterRange

  case class FilterDateRange(
    from:            Option[DMYValue] = None,
    to:              Option[DMYValue] = None
  ) extends FilterRange

  case class FilterTimestampRange(
    from:            Option[TimestampValue] = None,
    to:              Option[TimestampValue] = None
  ) extends FilterRange

  object FieldFilter {
    import io.circe._, io.circe.generic.auto._, io.circe.syntax._

    // each filter is written as a single-key object named after its kind
    implicit val encoder: Encoder[FieldFilter] = new Encoder[FieldFilter] {
      // Example: FilterIntRange(Some(1), None) is written as
      // {"FilterIntRange":{"from":1,"to":null}}, since circe encodes None as null.
      final def apply(a: FieldFilter): Json = a match {
        case FilterSet(values)                 => Json.obj("FilterSet" -> Json.obj("values" -> values.asJson))
        case FilterContains(value)             => Json.obj("FilterContains" -> Json.obj("value" -> value))
        case FilterIntRange(from, to)          => Json.obj("FilterIntRange" -> Json.obj("from" -> from.asJson, "to" -> to.asJson))
        case FilterLongRange(from, to)         => Json.obj("FilterLongRange" -> Json.obj("from" -> from.asJson, "to" -> to.asJson))
        case FilterDoubleRange(from, to)       => Json.obj("FilterDoubleRange" -> Json.obj("from" -> from.asJson, "to" -> to.asJson))
        case FilterDecimal128Range(from, to)   => Json.obj("FilterDecimal128Range" -> Json.obj("from" -> from.asJson, "to" -> to.asJson))
        case FilterDateRange(from, to)         => Json.obj("FilterDateRange" -> Json.obj("from" -> from.asJson, "to" -> to.asJson))
        case FilterTimestampRange(from, to)    => Json.obj("FilterTimestampRange" -> Json.obj("from" -> from.asJson, "to" -> to.asJson))
      }
    }

    implicit val decoder: Decoder[FieldFilter] = new Decoder[FieldFilter] {
      // Dispatches on the first key of the object and decodes its body with the derived decoder
      // for that case. An unknown kind, a non-object or an empty object all give a DecodingFailure
      // named "FieldFilter".
      final def apply(c: HCursor): Decoder.Result[FieldFilter] = pair(c) match {
        case Some(("FilterSet", json))             => json.as[FilterSet]
        case Some(("FilterContains", json))        => json.as[FilterContains]
        case Some(("FilterIntRange", json))        => json.as[FilterIntRange]
        case Some(("FilterLongRange", json))       => json.as[FilterLongRange]
        case Some(("FilterDoubleRange", json))     => json.as[FilterDoubleRange]
        case Some(("FilterDecimal128Range", json)) => json.as[FilterDecimal128Range]
        case Some(("FilterDateRange", json))       => json.as[FilterDateRange]
        case Some(("FilterTimestampRange", json))  => json.as[FilterTimestampRange]
        case _                                     => Left(DecodingFailure("FieldFilter", Nil))
      }
    }

    /**
     * Gives None for anything that is not an object or has no keys; keys after the first are
     * ignored.
     */
    def pair(c: HCursor): Option[(String, Json)] = c.value.asObject flatMap (_.toList.headOption)
  }

  final case class IntValue(value: Option[Int] = None) extends AnyVal

  final case class LongValue(
    value:           Option[Long] = None
  ) extends AnyVal

  object LongValue {
    import io.circe._

    implicit val encoder: Encoder[LongValue] = new Encoder[LongValue] {
      // Writes the number itself, or null when the value is None.
      final def apply(a: LongValue): Json = Encoder.encodeOption(Encoder.encodeLong)(a.value)
    }

    implicit val decoder: Decoder[LongValue] = new Decoder[LongValue] {
      // A JSON null gives LongValue(None); anything that is neither null nor a long fails with the
      // underlying failure.
      final def apply(c: HCursor): Decoder.Result[LongValue] = Decoder.decodeOption(Decoder.decodeLong)(c) match {
        case Right(value)  => Right(LongValue(value))
        case Left(failure) => Left(failure)
      }
    }
  }

  final case class DoubleValue(value: Option[Double] = None) extends AnyVal

  final case class Decimal128Value(
    value:           Option[BigDecimal] = None
  ) extends AnyVal

  object Decimal128Value {
    import io.circe._

    implicit val encoder: Encoder[Decimal128Value] = new Encoder[Decimal128Value] {
      final def apply(a: Decimal128Value): Json = Encoder.encodeOption(Encoder.encodeBigDecimal)(a.value)
    }

    implicit val decoder: Decoder[Decimal128Value] = new Decoder[Decimal128Value] {
      // Same shape as LongValue: null decodes to None and a number to Some of it, so the decimal
      // keeps its full precision.
      final def apply(c: HCursor): Decoder.Result[Decimal128Value] = Decoder.decodeOption(Decoder.decodeBigDecimal)(c) match {
        case Right(value)  => Right(Decimal128Value(value))
        case Left(failure) => Left(failure)
      }
    }
  }

  /**
   * Plain integers with no range check, so values such as day 31 of month 2 can be built.
   */
  final case class DMYValue(day: Int, month: Int, year: Int)
  final case class HMSValue(hour: Int, minute: Int, second: Int)
  final case class TimestampValue(dmy: DMYValue, hms: HMSValue)

  /**
   * Mixing in Product with Serializable lets a list holding several of these subtypes infer as
   * List[DimField].
   */
  sealed trait DimField extends Product with Serializable {
    def fieldName: FieldName
  }

  final case class DimColumnField(
    fieldName:       FieldName
  ) extends DimField

  object DimColumnField {
    /**
     * Only the field name carries over, so moving a field between columns and rows keeps no other
     * state.
     */
    def toRow(c: DimColumnField): DimRowField = DimRowField(c.fieldName)
  }

  final case class DimRowField(
    fieldName:       FieldName
  ) extends DimField

  object DimRowField {
    def toColumn(c: DimRowField): DimColumnField = DimColumnField(c.fieldName)
  }

  /**
   * A measure that names only its field is summed with the "Normal" calculation.
   */
  case class DimMeasureField(
    fieldName:       FieldName,
    op:              String = "sum",
    calculation:     String = "Normal"
  ) extends DimField

  /**
   * By default a filter allows many selections, has nothing selected and sets no sort field.
   */
  final case class DimFilter(
    fieldName:       FieldName,
    selectMultiple:  Boolean = true,
    values:          List[io.circe.Json] = Nil,
    sortBy:          Option[FieldName] = None
  ) {
    /**
     * Keeps fieldName and sortBy; only the selection is cleared and multi-select is turned back
     * on.
     */
    def resetFilter(): DimFilter = copy(selectMultiple = true, values = Nil)
  }

  /**
   * Has the same fields as DatasetDefinition but is a separate type, so the two do not mix without
   * a conversion.
   */
  final case class DatasetId(
    name:            String,
    subset:          String
  )

  final case class FieldSortBy(
    field:           String,
    sortBy:          String
  )

  final case class SortedField(
    field:           String,
    sortedFields:    List[io.circe.Json]
  )
}
