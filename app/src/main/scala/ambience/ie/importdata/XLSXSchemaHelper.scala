/*
 * Infers a field-name schema from Apache POI rows: the first row's leading run of non-blank text
 * cells supplies the names, and a second row must exist. Failures, including thrown exceptions,
 * come back as a Left message.
 */
package ambience.ie.importdata

import java.util

import com.alvator.arch.LoggingHelper2
import org.apache.poi.ss.usermodel.{Cell, CellType, Row}

import scala.collection.immutable.LazyList.cons

object XLSXSchemaHelper extends LoggingHelper2 {

  case class Schema          (fields: List[Field])
    final case class Field         (name: String) extends AnyVal

  def inferSchema(rows: List[Row]): Either[String, Schema] = {

    try {

      rows match {
        case Nil          => Left("No XSLX Header Row Found")
        case headerRow :: Nil
                          => Left("No XSLX Value Row Found")
        // Only the header row is read; later rows just need to exist. For example, header cells
        // "id", "  name ", 5, "x" yield fields id and name, since the numeric cell ends the
        // stream.
        case headerRow :: xs  =>
          val fs = fields(headerRow)

          if( fs.isEmpty)
          Left("No XSLX Fields Found")
          else
            Right(Schema(fs.map(Field(_)).toList))
      }
    } catch {
      case e: Exception =>
        e.printStackTrace()
        val msg = "Error Inferring XSLX Schema:  " + e.getMessage
        log.error(msg)
        Left(msg)
    }
  }

  private def fields(headerRow: Row) =
    getCellStream(headerRow.cellIterator()).map(getCellString)

  def getCellString(cell: Cell): String =
    cell.getCellType match {
      // Trimming here matches the check in cellHasText, so accepted field names never keep
      // surrounding whitespace.
      case CellType.STRING   => cell.getStringCellValue.trim
      case _        => ""
    }

  def cellHasText(cell: Cell): Boolean =
    cell.getCellType match {
      case CellType.STRING   => cell.getStringCellValue.trim().nonEmpty
      case _        => false
    }

  // Lazily yields cells until the first missing or text-less cell.
  def getCellStream(itr: util.Iterator[Cell]): LazyList[Cell] =
    if(itr.hasNext) {
      val cell = itr.next()
      if(cell == null || !cellHasText(cell)) LazyList.empty[Cell]
      else cons(cell, getCellStream(itr))
    } else LazyList.empty[Cell]

}
