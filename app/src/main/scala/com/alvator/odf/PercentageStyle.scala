package com.alvator.odf

import scala.xml.Node

/**
 * <number:percentage-style style:name="N119">
 *   <number:number number:min-integer-digits="1" number:decimal-places="2"/>
 *     <number:text>%</number:text>
 *   </number:percentage-style>
 *
 * @param minIntegerDigits  min-integer-digits
 * @param decimalPlaces     decimal-places
 */
case class PercentageStyle (minIntegerDigits: Int,
                            decimalPlaces: Int) extends AbstractDataStyle {

  def data (name: String): Node =
    <number:percentage-style style:volatile="true" style:name={name}>
      <number:number number:decimal-places={decimalPlaces.toString}
                     number:min-integer-digits={minIntegerDigits.toString}/>
        <number:text>%</number:text>
    </number:percentage-style>
}

object PercentageStyle {
  def fromPattern (pattern: String) = {
    val idx = pattern.indexOf(".")
    val (left, right) = if (idx < 0) (pattern, "") else (pattern.substring(0, idx), pattern.substring(idx + 1))
    PercentageStyle(left.count(_ == '0'),
                    right.count(_ == '0'))
  }
}
