/*
 * Converts DataRecord values to and from json4s JSON objects according to a DataSchema.
 * Serializing pairs each value with its position, and ser reads that column's name and type,
 * narrows the value and emits a typed field, writing dates and times as formatted text and byte
 * arrays as Base64. Deserializing passes each field of a JSON object to der, which finds the
 * schema item by field name and parses the value back. Values are stored in the order the JSON
 * fields arrive, and a field that fails to convert becomes null.
 */
package com.alvator.data

import java.util.Base64

import com.alvator.arch.LoggingHelper
import com.alvator.data.RichSchema.schema2rich
import com.alvator.data2.DataType._
import com.alvator.data2.{DataRecord, DataSchema}
import java.util.Date

import org.joda.time.format.{DateTimeFormat => JodaTimeFormat}
import org.json4s._

class DataRecordSerializer(schema: DataSchema = new DataSchema) extends Serializer[DataRecord]
  with LoggingHelper {
  val df = JodaTimeFormat.forPattern("yyyy-MM-dd")
  val tf = JodaTimeFormat.forPattern("HH:mm:ss")
  val tsf = JodaTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
  val DataRecordClass = classOf[DataRecord]

  def base64(bytes: Array[Byte]) = Base64.getEncoder.encodeToString(bytes)

  /**
   * Returns null for JSON null; otherwise the schema type picks the parse, and any exception,
   * including an unknown field name, is logged and yields null.
   */
  def der(n: String, v: JValue): Any =
    if (v == JNull) null
    else try {
      val t = schema.itemOption(n).getOrElse(throw new MappingException("Can't get schema item for: " + n)).dataType
      if (t == TIME)
        new Date(tf.parseDateTime(v.values.toString).getMillis)
      else if (t == TIMESTAMP)
        new Date(tsf.parseDateTime(v.values.toString).getMillis)
      else if (t == DATE)
        new Date(df.parseDateTime(v.values.toString).withTimeAtStartOfDay().getMillis)
      else if (t == BYTE_ARRAY)
        Base64.getDecoder().decode(v.values.toString)
      else v.values match {
        // Doubles in DECIMAL columns go through DECIMAL.narrow; JSON integers arrive as BigInt and
        // are cut to Long, which keeps only the low 64 bits when out of range.
        case d: Double if (t == DECIMAL) => DECIMAL.narrow(d)
        // Force Long over BigInt
        case b: BigInt => b.toLong
        case other: Any => other
      }

    } catch {
      case ex: Exception => log.error(s"JSONSerializers.der($n,$v) fails with $ex"); null
    }

  def deserialize(implicit format: Formats): PartialFunction[(TypeInfo,
    JValue), DataRecord] = {
    case (TypeInfo(c, _), json) if c == DataRecordClass =>
      json match {
        case JObject(fields) =>
          val d = fields.flatMap {
            case JField(n, v) => Some(der(n, v))
            case null => None
          }
          new DataRecord(schema, d.toArray)
        case other => throw new MappingException("Can't convert " + other + " to DataRecord")
      }
  }

  def ser(idx: Int, d: Any): JField = {
    val n = schema.getColumnName(idx)
    val t = schema.getColumnType(idx)
    // Values are narrowed to the column type before the type checks, and a null result becomes
    // JNull.
    val nd = schema.narrow(t, d)
    if (nd == null) JField(n, JNull)
    else if (t == STRING) JField(n, JString(nd.toString))
    else if (t == LONG) JField(n, JInt(nd.asInstanceOf[Long]))
    else if (t == DECIMAL) {
      val jbd = nd.asInstanceOf[java.math.BigDecimal]
      val sbd = BigDecimal.javaBigDecimal2bigDecimal(jbd)
      JField(n, JDecimal(sbd))
    }
    else if (t == DOUBLE) JField(n, JDouble(nd.asInstanceOf[Double]))
    else if (t == BOOLEAN) JField(n, JBool(nd.asInstanceOf[Boolean]))
    else if (t == DATE) JField(n, JString(df.print(nd.asInstanceOf[java.util.Date].getTime())))
    else if (t == TIME) JField(n, JString(tf.print(nd.asInstanceOf[java.util.Date].getTime())))
    else if (t == TIMESTAMP) JField(n, JString(tsf.print(nd.asInstanceOf[java.util.Date].getTime())))
    else if (t == BYTE_ARRAY) JField(n,JString(base64(d.asInstanceOf[Array[Byte]])))
    else if (t == UNKNOWN) JField(n, JString(String.valueOf(d)))
    else JField(n, JString(String.valueOf(d)))
  }

  def serialize(implicit format: Formats): PartialFunction[Any, JValue] = {
    case r: DataRecord =>
      // The index is taken as the column position, so the data must line up with the schema's
      // columns.
      val fields: List[JField] = (r.getData.zipWithIndex map {
        case (d, i) => ser(i, d)
      }).toList
      JObject(fields)
  }
}
