/*
 * Turns a JDBC definition's SQL template into a PreparedStatement. Each placeholder becomes a ?
 * marker, and each marker is then bound in order from the definition's parameters or else from its
 * default.
 */
package ambience.etl.jdbc

import java.sql.{Connection, PreparedStatement, Types}

import ambience.etl.Builder
import ambience.etl.jdbc.JDBCDefinition
import com.alvator.arch.param.Template
import io.circe.Json

import scala.collection.mutable.ListBuffer

/**
 * The statement of a JDBC definition: each ${name} placeholder of its SQL becomes a parameter
 * holding the value of `name` in the definition's parameters (its default where absent, else NULL).
 */
object ParameterBuilder {

  def buildPreparedStatement(cxt: Builder.Context, connection: Connection, jdbcDef: JDBCDefinition): PreparedStatement = {
    val template = Template(jdbcDef.sql)
    val names    = ListBuffer[String]()
    // Names are collected in the order the callback is called, so a name used twice gets two bound
    // positions.
    val sql      = template.substitute { name => names += name; Some("?") }
    val defaults = template.extractParameters.map(p => p.name -> p.defaultValue).toMap
    val values   = jdbcDef.parameters.asObject.map(_.toMap).getOrElse(Map.empty)
    val ps       = connection.prepareStatement(sql)
    names.zipWithIndex.foreach { case (name, i) =>
      // Example: with parameters {id: 5} and default x for name, id binds 5 and name binds the
      // string x; an empty default binds NULL.
      val value = values.get(name).orElse(defaults.get(name).filter(_.nonEmpty).map(Json.fromString)).getOrElse(Json.Null)
      setParameter(ps, i + 1, value)
    }
    ps
  }

  /**
   * Whole numbers bind as long, other numbers as BigDecimal, or as double when toBigDecimal gives
   * None; arrays and objects bind as their JSON text.
   */
  def setParameter(ps: PreparedStatement, idx: Int, value: Json): Unit =
    value.fold(
      ps.setNull(idx, Types.NULL),
      b => ps.setBoolean(idx, b),
      n => n.toLong match {
        case Some(l) => ps.setLong(idx, l)
        case None    => n.toBigDecimal.fold(ps.setDouble(idx, n.toDouble))(d => ps.setBigDecimal(idx, d.bigDecimal))
      },
      s => ps.setString(idx, s),
      _ => ps.setString(idx, value.noSpaces),
      _ => ps.setString(idx, value.noSpaces))
}
