/*
 * Holds a fixed palette of colors built from hex strings, plus a default color and white.
 */
package com.alvator.ui

object StandardColors {

  /**
   * Built once, when the object is first accessed, by wrapping each hex string in HexColor; the
   * Vector keeps the listed order.
   */
  val COLORS: Vector[Color] = Vector(
      "#C90000", "#CE3B00", "#F06B00", "#FF8E00",  "#82E00D", "#C0C448", 
      "#C2A722", "#CA7B00", "#74C13D", "#28B724",  "#52A710", "#00934D", 
      "#00B967", "#54BC93", "#0095A8", "#6AB3B9",  "#44AAE7", "#2D8DCD", 
      "#4574EC", "#3B71D1", "#9121CB", "#8400B3",  "#782ECC", "#4413B9", 
      "#B621CB", "#AA00CC", "#AB00B6", "#FF2033",  "#A29195", "#A5777F", 
      "#C94979", "#EF005A", "#444444", "#363636") map (s => HexColor(s))
  
  /**
   * This color is not one of the COLORS entries.
   */
  val DEFAULT_COLOR = HexColor("#D66161")

  val WHITE = HexColor("#FFFFFF")

}
