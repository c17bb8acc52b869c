/*
 * Builds JDBC prepared statements from a JSON description. build parses JSON into SQL lines plus
 * typed arguments, and gives None when the JSON doesn't fit that shape. setArgs binds each
 * argument after context substitution, choosing the setter by the argument's DataType.
 */
package com.alvator.data2.datasource.jdbc

import java.sql.PreparedStatement

import com.alvator.arch.LoggingHelper2
import com.alvator.data2.{DataType, PushContext}

case class PreparedStatementInfo(args: List[Arg], sql: List[String]) {
  /**
   * Joins the stored SQL lines with newlines into one statement text.
   */
  def combinedSql = sql.mkString("\n")
}

case class Arg(value: String, `type`: String)

object PreparedStatementBuilder extends LoggingHelper2 {
  implicit val jsonFormats: org.json4s.DefaultFormats.type = {
    import org.json4s.DefaultFormats

    DefaultFormats
  }

  def build(s: String) = {
    import org.json4s._
    import org.json4s.native.JsonParser.parse

    val json = parse(s)
    json.extractOpt[PreparedStatementInfo]
  }

  def setArgs(ps: PreparedStatement, psi: PreparedStatementInfo, cxt: PushContext) =
    // JDBC parameter indices are 1-based, so the argument at list position 0 binds to index 1.
    for ((Arg(value0, tpe), i) <- psi.args.zipWithIndex) {
      val value = cxt substitute value0

      // cases are DataType type ids
      DataType.getInstance(tpe).getTypeId match {
        case DataType.BOOLEAN_ID => ps.setBoolean(i+1, java.lang.Boolean.valueOf(value))
        case DataType.DOUBLE_ID => ps.setDouble(i+1, java.lang.Double.valueOf(value))
        case DataType.LONG_ID => ps.setLong(i+1, value.toLong)
        case DataType.STRING_ID => ps.setString(i+1, value)
        case DataType.DATE_ID => ps.setDate(i+1, java.sql.Date.valueOf(value))
        case DataType.TIME_ID => ps.setTime(i+1, java.sql.Time.valueOf(value))
        case DataType.TIMESTAMP_ID => ps.setTimestamp(i+1, java.sql.Timestamp.valueOf(value))
        // Unsupported types are only logged, which leaves that placeholder unbound.
        case _  =>
          log.warn(s"DataType $tpe not supported as a JDBC in parameter")
      }
    }
}
