package com.alvator.data

import java.util.Date

import com.alvator.data2.{DataSchema, DataType}

object Value {

    private val DefaultSchema = new DataSchema

    implicit class RichValue(val v: Value) {
        def dataType(): DataType =
        {
            v match {
                case StringValue(_) => DataType.STRING
                case LongValue(_) => DataType.LONG
                // BooleanValue is not a case class, so it is matched by type rather than
                // extracted.
                case _: BooleanValue => DataType.BOOLEAN
                case ByteArrayValue(_) => DataType.BYTE_ARRAY
                case DateValue(_)  => DataType.DATE
                case DecimalValue(_) => DataType.DECIMAL
                case DoubleValue(_) => DataType.DOUBLE
                case TimeValue(_) => DataType.TIME
                case TimestampValue(_) => DataType.TIMESTAMP
                case _ => DataType.UNKNOWN
            }
        }
        def valueObject(): AnyRef =
        {
            v match {
                case FalseValue => java.lang.Boolean.FALSE
                case TrueValue => java.lang.Boolean.TRUE
                case DoubleValue(dbl) => dbl
                case LongValue(lng) => lng
                case _ => v.value
            }
        }
    }

    // matched on the numeric type id of the DataType
    def apply(text: String, dataType: DataType): Value =
    // Type ids not listed here throw a MatchError, and a null from parse unboxes to 0 for Long and
    // Double and to false for Boolean.
    dataType.getTypeId match
    {
        case 0 => Unknown
        case 2 => StringValue(text)
        case 8 => LongValue(DefaultSchema.parse(dataType, text).asInstanceOf[Long])
        case 3 => BooleanValue(DefaultSchema.parse(dataType, text).asInstanceOf[Boolean])
        case 17 => ByteArrayValue(DefaultSchema.parse(dataType, text).asInstanceOf[Array[Byte]])
        case 4 => DateValue(DefaultSchema.parse(dataType, text).asInstanceOf[Date])
        case 18 => DecimalValue(DefaultSchema.parse(dataType, text).asInstanceOf[java.math.BigDecimal])
        case 6 => DoubleValue(DefaultSchema.parse(dataType, text).asInstanceOf[Double])
        case 12 => TimeValue(DefaultSchema.parse(dataType, text).asInstanceOf[Date])
        case 13 => TimestampValue(DefaultSchema.parse(dataType, text).asInstanceOf[Date])
    }

    /**
     * Primitive casts unbox, so a null Long, Double or Boolean becomes 0 or false.
     */
    def apply(obj: Any, dataType: DataType): Value =
    dataType.getTypeId match
    {
        case 0 => Unknown
        case 2 => StringValue(obj.asInstanceOf[String])
        case 8 => LongValue(obj.asInstanceOf[Long])
        case 3 => BooleanValue(obj.asInstanceOf[Boolean])
        case 17 => ByteArrayValue(obj.asInstanceOf[Array[Byte]])
        case 4 => DateValue(obj.asInstanceOf[Date])
        case 18 => DecimalValue(obj.asInstanceOf[java.math.BigDecimal])
        case 6 => DoubleValue(obj.asInstanceOf[Double])
        case 12 => TimeValue(obj.asInstanceOf[Date])
        case 13 => TimestampValue(obj.asInstanceOf[Date])
    }

    def toString(v: Value): String =
    {
        DefaultSchema.format(v.dataType(), v.value)
    }

}

sealed abstract class Value
{
    def value: AnyRef
}

sealed abstract class BooleanValue extends Value
object BooleanValue
{
    /**
     * Only these two instances exist, so BooleanValue can be compared by reference.
     */
    def apply(value: Boolean): BooleanValue = if (value) TrueValue else FalseValue
}
object TrueValue extends BooleanValue
{
    val value: AnyRef = java.lang.Boolean.TRUE
}
object FalseValue extends BooleanValue
{
    val value: AnyRef = java.lang.Boolean.FALSE
}

/**
 * Case-class equality compares the array by reference, so two values holding equal bytes are not
 * equal.
 */
case class ByteArrayValue(value: Array[Byte]) extends Value
case class DateValue(value: Date) extends Value
case class DecimalValue(value: java.math.BigDecimal) extends Value
case class DoubleValue(value: java.lang.Double) extends Value
case class LongValue(value: java.lang.Long) extends Value
case class StringValue(value: String) extends Value
case class TimeValue(value: Date) extends Value
case class TimestampValue(value: Date) extends Value

object Unknown extends Value
{
    /**
     * Unknown's value is the object itself, so value is never null here.
     */
    val value: AnyRef = Unknown
}

/**
 * Equality follows the element values, so keys holding byte arrays match only when they share the
 * same array.
 */
case class PKValue(values: List[Value])
