/*
 * Infers a field's data type by folding BSON values one at a time into a TypeAnalysis. getType
 * maps each value to a Type, and for strings it also parses the text for time and number forms.
 * detectType then merges that type with the one found so far, widening between numeric types
 * through detectNumeric and falling back to StringType on any other mismatch.
 */
package ambience.ie.importdata.analysis

import com.alvator.coredata.Data._
import org.bson.{BsonType, BsonValue}

trait NumericalTypeDetector {

  import Analysis._

  def detectType (bv: BsonValue)
                 (analysis: TypeAnalysis): TypeAnalysis = {
    import analysis._
    val actualType = getType(bv)
    // Null values return the analysis unchanged, so they neither set nor widen the detected type.
    if (bv.isNull) {
      analysis
    } else
      detectedDataType match {
        case Some(dt) =>
          if (actualType == dt) analysis
          else if (isNumeric(actualType) && isNumeric(dt))
            analysis.copy(detectedDataType = Some(detectNumeric(actualType, dt)))
          else
            // A non-numeric mismatch, such as Int32Type followed by BooleanType, settles on
            // StringType.
            analysis.copy(detectedDataType = Some(StringType))
        case None     =>
          analysis.copy(detectedDataType = Some(actualType))
      }
  }

  /**
   * Widens to the broader of two numeric types: Int32Type yields to the actual type, Int64Type
   * yields to anything but Int32Type, DecimalType yields only to DoubleType, and a detected
   * DoubleType stays DoubleType.
   */
  def detectNumeric(actualType: Type, detectedType: Type): Type =
    (actualType, detectedType) match {
      case (dt, Int32Type)  => dt
      case (Int32Type, Int64Type) => Int64Type
      case (dt, Int64Type)  => dt
      case (DoubleType, DecimalType) => DoubleType
      case (_, DecimalType) => DecimalType
      case _                => DoubleType
    }

  def getType(bv: BsonValue): Type =
    bv.getBsonType match {
      // Checks run in order, so "42" gives Int32Type, "3.5" gives DecimalType, and DoubleType is
      // reached only by text that isDecimal rejects.
      case BsonType.STRING           =>
        if      (StringUtils.isTimestamp(bv)) TimestampType
        else if (StringUtils.isTime(bv))      IsoLocalTimeType
        else if (StringUtils.isDate(bv))      IsoLocalDateType
        else if (StringUtils.isInt32(bv))     Int32Type
        else if (StringUtils.isInt64(bv))     Int64Type
        else if (StringUtils.isDecimal(bv))   DecimalType
        else if (StringUtils.isDouble(bv))    DoubleType
        else                                  StringType
      case BsonType.BOOLEAN          => BooleanType
      case BsonType.INT32            => Int32Type
      case BsonType.INT64            => Int64Type
      case BsonType.DOUBLE           => DoubleType
      case BsonType.DECIMAL128       => DecimalType
      case BsonType.DATE_TIME        => TimestampType
      case BsonType.TIMESTAMP        => TimestampType
      case BsonType.DOCUMENT         => DocumentType
      case BsonType.ARRAY            => ArrayType
      case BsonType.OBJECT_ID        => IdType
      case _                         => Unknown
    }
}
