/*
 * Range filters, value wrappers (int, long, double, decimal, date, time,
 * timestamp) and the display and preview options of the Model object.
 */
package ambience.adhocreport

import io.circe._

object Model {

  trait FilterRange extends FieldFilter

  /**
   * Either bound may be None, and nothing checks that from comes before to.
   */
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

  final case class IntValue(value: Option[Int] = None) extends AnyVal
  object IntValue {
    implicit val encoder: Encoder[IntValue] = new Encoder[IntValue] {
      // Encodes as the bare number or JSON null, not as an object with a value field, so the
      // wrapper never shows in the JSON.
      final def apply(a: IntValue): Json = Encoder[Option[Int]].apply(a.value)
    }
    implicit val decoder: Decoder[IntValue] = new Decoder[IntValue] {
      final def apply(c: HCursor): Decoder.Result[IntValue] =
        // JSON null decodes to IntValue(None); a non-integer value fails decoding rather than
        // becoming None.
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
  /**
   * BigDecimal keeps decoded decimals exact instead of rounding them to a Double.
   */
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
   * Any Int is accepted for day, month and year; no range is checked.
   */
  final case class DMYValue(day: Int, month: Int, year: Int)
  final case class HMSValue(hour: Int, minute: Int, second: Int)
  final case class TimestampValue(dmy: DMYValue, hms: HMSValue)

  trait Display extends LayoutProperties {
    /**
     * Equality is by id alone, so a CustomDisplay with id "single-page" matches SinglePageDisplay
     * whatever its name and value.
     */
    def isEqual(display: Display): Boolean = this.id == display.id
    def isEqual(displayId: String): Boolean = this.id == displayId
  }
  case object SinglePageDisplay extends Display {
    val id = "single-page"
    val name = "Single Page"
    /**
     * Same value as PreviewAll, so any row count fits within it.
     */
    val value: Int = Int.MaxValue
  }
  final case class CustomDisplay(id: String, name: String, value: Int)
      extends Display

  /**
   * Sealed, so matches over Preview are checked for exhaustiveness, while Display stays open for
   * CustomDisplay.
   */
  sealed trait Preview extends LayoutProperties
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

  trait LayoutProperties {
    val id: String
    val name: String
    val value: Int
  }
}
