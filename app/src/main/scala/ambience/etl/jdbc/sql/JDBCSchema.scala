package ambience.etl.jdbc.sql

import JDBCMetadata.{Column, PrimaryKey, Table}

/** A table's columns in their order and its primary key columns in key order. */
final case class JDBCSchema(table: Table, columns: List[Column], primaryKeys: List[PrimaryKey])
