package ambience.etl.jdbc.sql

import java.sql.{DatabaseMetaData, ResultSet}

import ambience.etl.jdbc.HikariPool

import scala.collection.mutable.ListBuffer

/** The tables of a database and their columns and primary keys, as its JDBC metadata gives them. */
object JDBCMetadata {

  final case class Table(catalog: Option[String], schema: Option[String], name: String) {
    /** schema.name, or the name alone where the database has no schemas. */
    def uniqueName: String = (schema.toList :+ name).mkString(".")
  }

  /** dataType is a java.sql.Types value. */
  final case class Column(name: String, dataType: Int, typeName: String)

  /** seq: the column's place in the key, from 1. */
  final case class PrimaryKey(column: String, seq: Int)

  /** The tables and views the pool's catalog, schema and table patterns select. */
  def buildTables(md: DatabaseMetaData, pool: HikariPool): List[Table] =
    rows(md.getTables(pool.optCatalogPattern.orNull, pool.optSchemaPattern.orNull, pool.optTablePattern.getOrElse("%"),
      Array("TABLE", "VIEW"))) { rs =>
      Table(Option(rs.getString("TABLE_CAT")), Option(rs.getString("TABLE_SCHEM")), rs.getString("TABLE_NAME"))
    }

  /** The table whose unique name (or, failing that, bare name) is the one given. */
  def getTable(md: DatabaseMetaData, pool: HikariPool, name: String): Option[Table] = {
    val tables = buildTables(md, pool)
    tables.find(_.uniqueName == name).orElse(tables.find(_.name == name))
  }

  def getSchema(md: DatabaseMetaData, table: Table): JDBCSchema = {
    val columns = rows(md.getColumns(table.catalog.orNull, table.schema.orNull, table.name, "%")) { rs =>
      (rs.getInt("ORDINAL_POSITION"), Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME")))
    }.sortBy(_._1).map(_._2)
    val keys = rows(md.getPrimaryKeys(table.catalog.orNull, table.schema.orNull, table.name)) { rs =>
      PrimaryKey(rs.getString("COLUMN_NAME"), rs.getInt("KEY_SEQ"))
    }.sortBy(_.seq)
    JDBCSchema(table, columns, keys)
  }

  private def rows[A](rs: ResultSet)(fn: ResultSet => A): List[A] =
    try {
      val out = ListBuffer[A]()
      while (rs.next()) out += fn(rs)
      out.toList
    } finally rs.close()
}
