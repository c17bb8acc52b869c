package com.alvator.data2.datasource.jdbc

import java.sql.PreparedStatement

import com.alvator.arch.LoggingHelper2
import com.alvator.data2.{DataType, PushContext}

case class PreparedStatementInfo(args: List[Arg], sql: List[String]) {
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
    // This gives None when the JSON does not fit PreparedStatementInfo. Malformed text can still
    // throw from parse.
    json.extractOpt[PreparedStatementInfo]
  }

  def setArgs(ps: PreparedStatement, psi: PreparedStatementInfo, cxt: PushContext) =
    // JDBC parameter indices start at 1, so the argument at index i binds to i+1.
    for ((Arg(value0, tpe), i) <- psi.args.zipWithIndex) {
      val value = cxt substitute value0

      // cases are DataType type ids
      DataType.getInstance(tpe).getTypeId match {
        // Boolean.valueOf gives false for anything except "true", in any letter case.
        case 3  => ps.setBoolean(i+1, java.lang.Boolean.valueOf(value))
        case 6  => ps.setDouble(i+1, java.lang.Double.valueOf(value))
        case 8  => ps.setLong(i+1, value.toLong)
        case 2  => ps.setString(i+1, value)
        // The valueOf calls throw IllegalArgumentException on text outside the JDBC escape
        // formats.
        case 4  => ps.setDate(i+1, java.sql.Date.valueOf(value))
        case 12 => ps.setTime(i+1, java.sql.Time.valueOf(value))
        case 13 => ps.setTimestamp(i+1, java.sql.Timestamp.valueOf(value))
        // An unsupported type leaves that parameter unbound.
        case _  =>
          log.warn(s"DataType $tpe not supported as a JDBC in parameter")
      }
    }
}
