/*
 * Draws a table by choosing a layout-specific builder from the request's layout type and handing
 * the table to it.
 */
package ambience.adhocreport.`export`.pdf.table

import ambience.adhocreport.Model._
import ambience.adhocreport.`export`.pdf.table.builder._
import ambience.adhocreport.`export`.pdf.{PdfBuilder, TableStructure}

object TableBuilder {

  def apply(table: TableStructure.Table, pdfBuilder: PdfBuilder): Unit =
    pdfBuilder.expRequest.reportRequest.layoutType match {
      // Summary layout reuses the Block builder; layouts not listed here draw nothing.
      case ambience.adhocreport.Model.Block | Summary => new Block(pdfBuilder).build(table)
      case ambience.adhocreport.Model.AlignLeft => new AlignLeft(pdfBuilder).build(table)
      case _               => ()
    }
}
