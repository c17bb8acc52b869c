/*
 * Turns a string into JSON according to a declared data type, giving None when the text doesn't
 * parse or the type has no string form.
 */
package ambience
package layout

import com.alvator.coredata.Data._
import io.circe.Json

import java.time._
import java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME

import scala.util.Try

object JsonFromString {
    val ISO = ISO_OFFSET_DATE_TIME

    def apply(dataType: Type, value: String): Option[Json] = dataType match {
        case StringType       => Some(Json fromString value)
        // Only the exact lowercase words are accepted, so "True" or "1" give None.
        case BooleanType      => if (value == "true") Some(Json fromBoolean true)
                                 else if (value == "false") Some(Json fromBoolean false)
                                 else None
        case Int32Type        => Try(Json fromInt (value.toInt)).toOption
        case Int64Type        => Try(Json fromLong (value.toLong)).toOption
        // fromDouble returns None for NaN or infinity, so "NaN" parses yet still gives None.
        case DoubleType       => Try (value.toDouble).toOption.flatMap(d => Json fromDouble d)
        case DecimalType      => Try(Json fromBigDecimal (BigDecimal(value))).toOption
        case IsoLocalDateType => Some(Json fromString value)
        case IsoLocalTimeType => Some(Json fromString value)
        // An offset is required: "1970-01-01T00:00:01Z" becomes 1000 epoch milliseconds, while
        // text without one gives None.
        case TimestampType    => Try(Json fromLong (Instant.from(ISO.parse(value)).toEpochMilli)).toOption
        case DocumentType     => None
        case ArrayType        => None
        case BinaryType       => None
        case IdType           => Some(Json fromString value)
        case Unknown          => None
    }
}
