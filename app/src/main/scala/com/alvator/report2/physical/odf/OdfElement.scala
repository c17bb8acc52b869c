/*
 * A rectangle-placed element for ODF spreadsheet output that renders itself into a sheet. Elements
 * sort top to bottom, then left to right, and add their spans to the column and row position
 * builders. They also carry helpers that turn colour, font and border-style names into ODF
 * attribute values.
 */
package com.alvator.report2.physical.odf

import java.awt.Rectangle
import com.alvator.odf.spreadsheet._
import com.alvator.ui._

trait OdfElement extends Ordered [OdfElement] {
    val rc : Rectangle

    def left = rc.x
    def top = rc.y
    def bottom = rc.y + rc.height
    def right = rc.x + rc.width

    /**
     * For example, an element at x=10, y=5 sorts before one at x=3, y=8, because y decides first.
     */
    def compare (rhs : OdfElement) : Int =
        if (rc.y < rhs.rc.y) -1
        else if (rc.y > rhs.rc.y) 1
        else if (rc.x < rhs.rc.x) -1
        else if (rc.x > rhs.rc.x) 1
        else 0

    /**
     * Moves rc in place, which also shifts left, top, right, bottom and this element's sort order.
     */
    def offset (x : Int, y : Int) : Unit = {
        rc.x = rc.x + x
        rc.y = rc.y + y
    }

    /**
     * Each span is given as start and end edges, x to x+width and y to y+height.
     */
    def pushPosition (colPositions : PositionsBuilder, rowPositions : PositionsBuilder) = {
        colPositions addRange (rc.x, rc.x + rc.width)
        rowPositions addRange (rc.y, rc.y + rc.height)
    }

    def odfColor (s : String) : String = {
        // Prepends zeros until six digits, so "ff" becomes "0000ff".
        def pad6 (s : String) : String = if (s.length < 6) pad6 ("0" + s) else s
        val color = StandardColor.lookup (s)
        "#" + pad6 ((color.getRGB & 0xFFFFFF).toHexString)
    }

    /**
     * Only these three names are matched without regard to case. Any other name passes through
     * with its case unchanged.
     */
    def odfFont (s : String) : String =
        s.toLowerCase match {
            case "monospaced" => "Courier New"
            case "serif" => "Times New Roman"
            case "sansserif" => "Arial"
            case _ => s
        }

    /**
     * Matching is case-sensitive. Outset, Inset, Ridge, Groove, "dashed" and any unlisted name all
     * give "solid".
     */
    def odfBorderStyle (s : String) : String =
        s match {
            case "Outset" => "solid"
            case "DotDash" => "dot-dash"
            case "None" => "none"
            case "Wave" => "wave"
            case "Inset" => "solid"
            case "Ridge" => "solid"
            case "Solid" => "solid"
            case "DotDotDash" => "dot-dot-dash"
            case "Dashed" => "dash"
            case "Dotted" => "dotted"
            case "Double" => "double"
            case "Groove" => "solid"
            case _ => "solid"
        }

    def render (sheet : Sheet, cxt : OdfRenderContext) : Option [Cell]
}
