/*
 * Copies a JDBC result row into a BSON document one column at a time. constructBuilders makes one
 * DocBuilder per column from the metadata, and build on each one puts that column's current value
 * under its label.
 */
package ambience.etl.jdbc

import java.sql.{ResultSet, ResultSetMetaData, Types}

import org.bson._
import org.bson.types.Decimal128

/** Puts one column of the current row into a record under the column's label. */
final case class DocBuilder(label: String, index: Int, dataType: Int, preserveNulls: Boolean) {

  /**
   * A NULL column is written as BSON null only when preserveNulls is set; otherwise the label is
   * left out of the document.
   */
  def build(doc: BsonDocument, rs: ResultSet): Unit =
    value(rs) match {
      case Some(v)              => doc.put(label, v)
      case None if preserveNulls => doc.put(label, BsonNull.VALUE)
      case None                 => ()
    }

  /** None where the column is NULL. */
  def value(rs: ResultSet): Option[BsonValue] = {
    import Types._
    // The JDBC type code chooses the getter; any type not listed is read as a string.
    val v: BsonValue = dataType match {
      case BIT | BOOLEAN               => new BsonBoolean(rs.getBoolean(index))
      case TINYINT | SMALLINT | INTEGER => new BsonInt32(rs.getInt(index))
      case BIGINT                      => new BsonInt64(rs.getLong(index))
      case REAL | FLOAT | DOUBLE       => new BsonDouble(rs.getDouble(index))
      case DECIMAL | NUMERIC           =>
        Option(rs.getBigDecimal(index)).map(d => new BsonDecimal128(new Decimal128(d))).orNull
      case DATE                        => Option(rs.getDate(index)).map(d => new BsonDateTime(d.getTime)).orNull
      case TIMESTAMP | TIMESTAMP_WITH_TIMEZONE =>
        Option(rs.getTimestamp(index)).map(t => new BsonDateTime(t.getTime)).orNull
      case BINARY | VARBINARY | LONGVARBINARY | BLOB =>
        Option(rs.getBytes(index)).map(b => new BsonBinary(b)).orNull
      case _                           => Option(rs.getString(index)).map(s => new BsonString(s)).orNull
    }
    // The primitive getters return false or 0 for NULL, so wasNull is checked after the read to
    // tell NULL apart from a real 0.
    if (v == null || rs.wasNull()) None else Some(v)
  }
}

/**
 * Column indexes run from 1 to getColumnCount, because JDBC numbers columns from 1.
 */
object DocBuilder {
  /** One builder per column of the result. */
  def constructBuilders(md: ResultSetMetaData, preserveNulls: Boolean): Array[DocBuilder] =
    (1 to md.getColumnCount).map(i => DocBuilder(md.getColumnLabel(i), i, md.getColumnType(i), preserveNulls)).toArray
}
