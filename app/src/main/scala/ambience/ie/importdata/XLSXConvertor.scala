package ambience
package ie
package importdata

import scala.util._
import analysis.Analysis
import com.alvator.coredata.JsonProcessor.{Default, JsonPath, run}
import org.apache.poi.ss.usermodel._
import org.mongodb.scala.bson.collection.immutable.Document
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import XLSXSchemaHelper._

/**
  * Provides a method for converting a worksheet into a stream of JSON documents,
  * one per data row, using a schema inferred from the leading rows.
  */
object XLSXConvertor extends LoggingHelper2 {

  /**
    * 1st row is assumed to be the column headers
    * 2nd row onwards - data rows
    *
    * Once the schema is inferred, traverse through the rows and create a JSON Record
    * per row
    *
    * @param sheet The worksheet to be converted
    * @return A collection of JSON Records created from the spreadsheet
    */
  def asStreamOfDocuments(sheet: Sheet): Either[String, LazyList[Document]] =
    try {
      val rowStream = getStream(sheet.rowIterator())

      inferSchema(List(rowStream.lift(0), rowStream.lift(1)).flatten) match {
        case Right(schema) =>
          // Rows stay lazy, so a failing cell throws when the caller consumes the stream, outside
          // this try. drop(1) skips the header, so the index counts data rows from 0.
          Right(rowStream.drop(1).zipWithIndex.flatMap(r => row(r._2, schema, r._1)))
        case Left(msg) =>
          Left(msg)
      }
    } catch {
      case e: Exception =>
        val msg = s"Error Converting XSLX to JSON: ${e.getMessage}"
        log.error(msg)
        Left(msg)
    }

  def getStream(itr: java.util.Iterator[Row]): LazyList[Row] =
    if (!itr.hasNext)
      LazyList.empty
    else
      // The list is memoised, so rows read for schema inference are not pulled from the iterator
      // again.
      LazyList.cons(itr.next, getStream(itr))

  private def row(idx: Int, schema: Schema, row: Row): Option[Document] = {
    val cells = getCells(row, schema.fields.size)

    if (rowInvalid(cells))
      None
    else {
      val recMap =
      schema
        .fields
        .zip(cells)
        .map {
          case (field, cell) =>
            keyValue(idx, field, cell)
        }
        .toMap

      // Dotted keys become nested fields: the last segment is the field, the rest its path
      val actions =
        recMap
          .flatMap{ kv =>
            // "a.b.c" sets field "c" under path "a.b". A key made only of dots splits to Nil and
            // is dropped.
            kv._1.split("\\.").toList.reverse match {
              case Nil => None

              case s :: Nil => Some(Default(None, s, kv._2))

              case s :: rest => Some(Default(Some(JsonPath(rest.reverse.mkString("."))), s, kv._2))
            }
          }.toList

      val actionResults = run(actions, Json.fromFields(Nil))

      Some(Document(actionResults.noSpaces))
    }
  }

  def rowInvalid(cells: List[Cell]): Boolean = {
    import CellType._

    def invalid(c: Cell): Boolean = Option(c) match {
      case Some(_) =>
        c.getCellType match {
          case CellType._NONE => true
          case NUMERIC => false
          case STRING => false
          case FORMULA => false
          case BLANK => true
          case BOOLEAN => false
          case ERROR => false
        }

      case _ =>
        true
    }

    cells.forall(invalid)
  }

  /**
   * 0 to count is inclusive, so it reads count + 1 cells (3 fields give cells 0..3). The zip with
   * fields drops the extra one, so it only affects rowInvalid.
   */
  def getCells(row: Row, count: Int): List[Cell] =
    (0 to count).map(idx => row.getCell(idx, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK)).toList

  def getCellStream(itr: java.util.Iterator[Cell]): LazyList[Cell] =
    if (!itr.hasNext)
      LazyList.empty
    else
      LazyList.cons(itr.next, getCellStream(itr))

  private def keyValue(rowIdx: Int, field: Field, cell: Cell): (String, Json) =
    try {
      import CellType._

      val json: Json =
        Option(cell) match {
          case Some(c) =>
            c.getCellType match {

              case NUMERIC => handleNumeric(c)

              case STRING =>
                if (c.getStringCellValue.trim.isEmpty)
                  Json.fromString("")
                else {
                  // Quotes are kept as they are; the JSON encoder escapes them.
                  val s = c.getStringCellValue
                  Json.fromString(s)
                }

              case BOOLEAN => Json.fromBoolean(c.getBooleanCellValue)

              case FORMULA =>
                // Only literal TRUE() and FALSE() formulas become booleans; any other formula
                // yields null, and its computed value is never read.
                c.getCellFormula match {
                  case "FALSE()" => Json.False
                  case "TRUE()" => Json.True
                  case _ => Json.Null
                }

              case BLANK => Json.Null

              case _ => Json.Null

            }
          case _ => Json.Null
        }

      (field.name, json)
    } catch {
      case e: Exception => throw new Exception(s"Error column '${field.name}', row $rowIdx", e)
    }

  def handleNumeric(c: Cell): Json =
    if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(c))
      handleNumericDate(c)
    else {
      // valueOf goes through the double's shortest decimal form: 3.0 fits an Int, 1e10 falls
      // through to Long, 2.5 reaches the decimal branch.
      val bd = BigDecimal.valueOf(c.getNumericCellValue)

      (Try(bd.toIntExact).map(Json.fromInt) orElse
        Try(bd.toLongExact).map(Json.fromLong) orElse
        Try {
          // Plain strings of at most 34 characters are sent as $numberDecimal; longer ones fall
          // back to a double.
          if (Analysis.decimal128Supported && bd.bigDecimal.toPlainString.length() <= 34)
            Json.obj("$numberDecimal" -> Json.fromString(bd.bigDecimal.toPlainString))
          else
            Json.fromDoubleOrNull(c.getNumericCellValue)})
        .getOrElse(Json.Null)
    }

  def handleNumericDate(c: Cell): Json = {
    val date = org.apache.poi.ss.usermodel.DateUtil.getJavaDate(c.getNumericCellValue)
    c.getCellStyle.getDataFormatString match {
      case "yyyy-mm-dd" | "h:mm:ss" | "hh:mm:ss" =>
        Json.fromString(c.getStringCellValue)

      // Epoch milliseconds, with the serial date read in the JVM default time zone.
      case _ =>  Json.obj("$date" -> Json.fromLong(date.getTime))
    }
  }

}
