/*
 * Renders DataRecords and DataSchema info as compact JSON text, using a per-schema Formats that
 * registers DataRecordSerializer for that schema.
 */
package com.alvator.data

import com.alvator.api.DataAPI.SchemaHints
import com.alvator.data.universe.SchemaUtil._
import com.alvator.data2.{DataRecord, DataSchema}
import java.text.SimpleDateFormat
import java.util.TimeZone

import org.json4s._

object JSONSerializers {

  def dataRecordJsonString(record: DataRecord): String =
    json(record, new Formats(record.getSchema))

  /**
   * Decomposes the object into a JValue with the given formats, then renders it and prints it on
   * one line.
   */
  def json(obj: Any, fmt: Formats): String = {
    import org.json4s.native.JsonMethods._
    import org.json4s.native.Printer
    val json: JValue = Extraction.decompose(obj)(fmt)
    val doc = render(json)
    Printer.compact(doc)
  }

  def schemaJsonString(ds: DataSchema): String =
    json(buildInfo(ds), new Formats(ds))

  class Formats(schema: DataSchema) extends DefaultFormats {
    override val customSerializers: List[Serializer[_]] = List(new DataRecordSerializer(schema))
    override val typeHints = SchemaHints()
    /**
     * A new SimpleDateFormat is built on each call from the schema's date pattern.
     */
    override def dateFormatter = new SimpleDateFormat(schema.getDateFormat)
    val UTC = TimeZone.getDefault
  }
}
