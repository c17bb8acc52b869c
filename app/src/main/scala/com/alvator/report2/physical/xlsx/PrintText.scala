/*
 * Splits a text on '#' into left, center and right parts; text without '#' is all center.
 */
package com.alvator.report2.physical.xlsx

object PrintText {

  final case class Struct(left: Option[String],
                          center: Option[String],
                          right: Option[String])

}

class PrintText(value: String) {
  val struct: PrintText.Struct = if(value.contains("#")){
    // For example, 'a#b' gives left a, center b and no right.
    val values = value.split('#')
    PrintText.Struct(
      values.headOption,
      values.lift(1),
      values.lift(2))
  } else {
    PrintText.Struct(None, Some(value), None)
  }
}
