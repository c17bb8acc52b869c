/*
 * Models typed scalar values as a sealed family of wrappers, with one wrapper per DataType plus a
 * singleton for unknown values and a list wrapper for keys. The Value companion builds a value
 * either from text, parsed by a shared DataSchema, or from an object that already has the right
 * type, and picks the wrapper by the DataType's numeric id. RichValue maps a value back to its
 * DataType and to a boxed Java object, and toString formats through the same schema.
 */
package com.alvator.data

import java.util.Date

import com.alvator.data2.{DataSchema, DataType}

object Value {

    /**
     * One schema instance serves every parse and format call made here.
     */
    private val DefaultSchema = new DataSchema

    implicit class RichValue(val v: Value) {
        def dataType(): DataType =
        {
            v match {
                case StringValue(_) => DataType.STRING
                case LongValue(_) => DataType.LONG
                // BooleanValue is abstract and has no extractor, so it is matched by type, and
                // both TrueValue and FalseValue land here.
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
        /**
         * Gives the wrapped value as a Java reference, so booleans come back as the shared
         * Boolean.TRUE or Boolean.FALSE.
         */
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
    dataType.getTypeId match
    {
        case DataType.UNKNOWN_ID => Unknown
        case DataType.STRING_ID => StringValue(text)
        // The parsed object is cast to the expected type, and an id outside these ten cases throws
        // MatchError.
        case DataType.LONG_ID => LongValue(DefaultSchema.parse(dataType, text).asInstanceOf[Long])
        case DataType.BOOLEAN_ID => BooleanValue(DefaultSchema.parse(dataType, text).asInstanceOf[Boolean])
        case DataType.BYTE_ARRAY_ID => ByteArrayValue(DefaultSchema.parse(dataType, text).asInstanceOf[Array[Byte]])
        case DataType.DATE_ID => DateValue(DefaultSchema.parse(dataType, text).asInstanceOf[Date])
        case DataType.DECIMAL_ID => DecimalValue(DefaultSchema.parse(dataType, text).asInstanceOf[java.math.BigDecimal])
        case DataType.DOUBLE_ID => DoubleValue(DefaultSchema.parse(dataType, text).asInstanceOf[Double])
        case DataType.TIME_ID => TimeValue(DefaultSchema.parse(dataType, text).asInstanceOf[Date])
        case DataType.TIMESTAMP_ID => TimestampValue(DefaultSchema.parse(dataType, text).asInstanceOf[Date])
    }

    /**
     * The caller must pass obj already of the Java type that dataType implies, for example a
     * java.lang.Long 5, which unboxes to 5L and is wrapped as LongValue(5).
     */
    def apply(obj: Any, dataType: DataType): Value =
    dataType.getTypeId match
    {
        case DataType.UNKNOWN_ID => Unknown
        case DataType.STRING_ID => StringValue(obj.asInstanceOf[String])
        case DataType.LONG_ID => LongValue(obj.asInstanceOf[Long])
        case DataType.BOOLEAN_ID => BooleanValue(obj.asInstanceOf[Boolean])
        case DataType.BYTE_ARRAY_ID => ByteArrayValue(obj.asInstanceOf[Array[Byte]])
        case DataType.DATE_ID => DateValue(obj.asInstanceOf[Date])
        case DataType.DECIMAL_ID => DecimalValue(obj.asInstanceOf[java.math.BigDecimal])
        case DataType.DOUBLE_ID => DoubleValue(obj.asInstanceOf[Double])
        case DataType.TIME_ID => TimeValue(obj.asInstanceOf[Date])
        case DataType.TIMESTAMP_ID => TimestampValue(obj.asInstanceOf[Date])
    }

    def toString(v: Value): String =
    {
        // Unknown maps to DataType.UNKNOWN and passes itself as the value to format.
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
 * Case-class equality on this wrapper compares the array reference, not the bytes.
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
     * Unknown is its own value, so value is not null for it.
     */
    val value: AnyRef = Unknown
}

/**
 * Keys compare element by element, in list order.
 */
case class PKValue(values: List[Value])
