package com.alvator.odf.spreadsheet

import scala.collection.mutable.ListBuffer
import scala.xml.Node

import com.alvator.odf.Content

class SpreadsheetContent(document: SpreadsheetDocument) extends Content {
  val sheets = ListBuffer[Sheet]()

  def contents(): List[Node] = {
    val body = officeBody()
    val fonts = fontManager.xml()
    val styles = styleManager.xml

    fonts :: styles :: body :: Nil
  }

  def officeBody(): Node = {
    <office:body>
        <office:spreadsheet>
        {sheets.map(_.xml())}
        </office:spreadsheet>
    </office:body>
  }
}
