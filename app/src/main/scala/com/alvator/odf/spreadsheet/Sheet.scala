package com.alvator.odf.spreadsheet

import scala.language.`3.0-migration`
import scala.collection.mutable.ListBuffer
import scala.xml.Node

import com.alvator.odf.{Picture, ColumnStyle, RowStyle}

class Sheet(val document: SpreadsheetDocument, val name: String) {
  document.content.sheets += this

  private val cols = new ListBuffer[Column]
  private val rows = new ListBuffer[Row]

  val shapes = new ListBuffer[Picture]

  def addColumn(width: Int) {
    val w = (width / 20) + "pt"
    val colId = document.content.styleManager.getStyleId(ColumnStyle(w))
    cols += new Column(colId)
  }

  def addRow(optHeight: Option[Int]): Row = {
    val rowId = optHeight map { height =>
      val h = (height / 20) + "pt"
      document.content.styleManager.getStyleId(RowStyle(h, optimal = false))
    }

    val row = new Row(rowId)
    rows += row
    row
  }

  def xml(): Node = {
    <table:table table:name={name}>
      <table:shapes>
       {shapes.map(_.xml)}
      </table:shapes>
       {cols.map(_.xml)}
       {rows.map(_.xml(document))}
    </table:table>
  }
}
