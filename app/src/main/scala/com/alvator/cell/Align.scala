/*
 * Three alignment positions (start, middle, end) that HAlign and VAlign map onto.
 */
package com.alvator.cell

sealed trait Align

object Align {
  object Start  extends Align
  object Middle extends Align
  object End    extends Align
}
