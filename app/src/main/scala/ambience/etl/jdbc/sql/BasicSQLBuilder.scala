package ambience.etl.jdbc.sql

import JDBCMetadata.Table

/** The INSERT and UPDATE statements of a table, its values left as parameters. */
final case class BasicSQLBuilder(dialect: Dialect, table: Table, schema: JDBCSchema) {

  def tableName: String = (table.schema.toList :+ table.name).map(dialect.quote).mkString(".")

  /** Every column, in the schema's order. */
  def insertString: String = {
    val names = schema.columns.map(c => dialect.quote(c.name))
    s"INSERT INTO $tableName (${names.mkString(", ")}) VALUES (${names.map(_ => "?").mkString(", ")})"
  }

  /**
   * Sets the given columns that are not part of the primary key (schema order), where the primary
   * key columns (key order) equal the last parameters. None if the table has no primary key or no
   * column is left to set.
   */
  def updateString(columns: List[String]): Option[String] = {
    val keys = schema.primaryKeys.map(_.column)
    val set  = schema.columns.map(_.name).filter(n => columns.contains(n) && !keys.contains(n))
    if (keys.isEmpty || set.isEmpty) None
    else Some(s"UPDATE $tableName SET ${set.map(n => dialect.quote(n) + " = ?").mkString(", ")} " +
      s"WHERE ${keys.map(n => dialect.quote(n) + " = ?").mkString(" AND ")}")
  }
}
