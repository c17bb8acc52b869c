package com.alvator.odf

import scala.xml.Node

/**
 * <number:number-style style:name="N106">
 *   <number:number number:decimal-places="2" number:min-integer-digits="1" number:grouping="true"/>
 * </number:number-style>
 *
 * @param minIntegerDigits  min-integer-digits
 * @param decimalPlaces     decimal-places
 * @param grouping          grouping
 */
case class NumberStyle (minIntegerDigits: Int,
                        decimalPlaces: Int,
                        grouping: Boolean) extends AbstractDataStyle {

  def data (name: String): Node =
    <number:number-style style:volatile="true" style:name={name}>
      <number:number number:grouping={grouping.toString}
                     number:decimal-places={decimalPlaces.toString}
                     number:min-integer-digits={minIntegerDigits.toString}/>
    </number:number-style>
}

object NumberStyle {
  def fromPattern (pattern: String) = {
    val idx = pattern.indexOf(".")
    val (left, right) = if (idx < 0) (pattern, "") else (pattern.substring(0, idx), pattern.substring(idx + 1))
    NumberStyle(left.count(_ == '0'),
                right.count(_ == '0'),
                pattern.indexOf(",") >= 0)
  }
}
