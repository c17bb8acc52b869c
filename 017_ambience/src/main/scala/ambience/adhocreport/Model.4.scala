package ambience.adhocreport

import cats.syntax.apply.catsSyntaxTuple2Semigroupal
import io.circe._
import io.circe.syntax._

object Model {
  object FieldFilter {
    // Each filter is written as a single-key object: { "<filter type>": { ...fields } }
    implicit val encoder: Encoder[FieldFilter] = new Encoder[FieldFilter] {
      // These key names must stay identical to the decoder's cases, or encoded filters will not
      // decode back.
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
      }
    }

    implicit val decoder: Decoder[FieldFilter] = new Decoder[FieldFilter] {
      final def apply(c: HCursor): Decoder.Result[FieldFilter] =
        pair(c) match {
          case Some(("FilterSet", json)) => json.hcursor.get[List[Json]]("values").map(FilterSet(_))
          case Some(("FilterContains", json)) => json.hcursor.get[Json]("value").map(FilterContains(_))
          // A missing or null "from" or "to" decodes as None, giving an open-ended bound; mapN
          // stops at the first field that fails.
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
          // Unknown filter keys fail here too, so every key written by the encoder needs a
          // matching case above.
          case _ => Left(DecodingFailure("FieldFilter", c.history))
        }
    }

    /**
     * Returns None when the cursor's value is not a JSON object, which the decoder reports as a
     * "FieldFilter" failure.
     */
    private[adhocreport] def pair(c: HCursor): Option[(String, Json)] =
      c.value.asObject.flatMap(pairAnonfun1)
  }

  sealed trait FieldFilter
  final case class FilterSet(values: List[Json] = Nil)     extends FieldFilter
  final case class FilterContains(value: Json = Json.Null) extends FieldFilter
  sealed trait FilterRange                                 extends FieldFilter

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

  object DimFieldBase {
    val AscSort  = "ascending"
    val DescSort = "descending"
    val NoSort   = ""
    val Sorts    = List(NoSort, AscSort, DescSort)

    /**
     * The group's column and group properties are dropped; only the name is passed on.
     */
    implicit def toDimField(group: DimGroup): DimField = DimField(group.name)

    /**
     * Only the name carries over, so the result gets an ascending sort and the default header and
     * footer flags.
     */
    implicit def toDimGroup(field: DimField): DimGroup = DimGroup(field.name)
  }

  /** Describes a field used to group document sets. */
  sealed trait DimFieldBase extends Product with Serializable {
    def name: FieldName
    def columnProperties: ColumnProperties
  }

  object DimGroup {
    // Column properties are read from the "column" key; missing values fall back to the defaults.
    implicit val codec: Decoder[DimGroup] = new Decoder[DimGroup] {
      final def apply(c: HCursor): Decoder.Result[DimGroup] = {
        val properties = c.downField("properties")
        for {
          name             <- c.get[String]("name")
          // Without a "column" key a group sorts ascending, unlike ColumnProperties' own default
          // of NoSort.
          columnProperties <- c.getOrElse[ColumnProperties]("column")(ColumnProperties(sort = DimFieldBase.AscSort))
          // A missing "properties" object or flag falls back to the same values as
          // GroupProperties().
          showHeader       <- properties.getOrElse[Boolean]("showHeader")(false)
          showFooter       <- properties.getOrElse[Boolean]("showFooter")(true)
        } yield DimGroup(FieldName(name), columnProperties, GroupProperties(showHeader, showFooter))
      }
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

  object FieldFunction {
    implicit val encoder: Encoder[FieldFunction] = Encoder.AsObject.derived
    implicit val decoder: Decoder[FieldFunction] = Decoder.derived

    /**
     * Each list starts with FieldFunction's default name, so a default FieldFunction always names
     * a listed entry.
     */
    val basicFunctions    = List("", "Count")
    val numericFunctions  = List("", "Count", "Sum", "Min", "Max", "Median")
    val dateTimeFunctions = List("", "Count")
  }
}
