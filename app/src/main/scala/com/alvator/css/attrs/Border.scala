/*
 * Builds CSS border declarations as Attr key/value pairs, where each value is width, style and
 * color interpolated into one shorthand string. Every side (whole box, right, left, top, bottom,
 * logical inline and block edges) has overloads. The two-argument and Settings forms fix the style
 * to solid. The three-argument forms take a BorderStyle. The preset vals at the end are built
 * through these same methods.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS.{BorderStyle, _}

object Border {
  /**
   * The value joins nv, the literal solid and cv with single spaces, so the output depends on each
   * argument's string form.
   */
  def apply(nv: NumericValue, cv: ColorValue): Attr =
    Attr("border", s"$nv solid $cv")

  /**
   * The bs argument's string form takes the place of solid; the width, style, color order is the
   * same on every side.
   */
  def apply(nv: NumericValue, bs: BorderStyle, cv: ColorValue): Attr =
    Attr("border", s"$nv $bs $cv")

  /**
   * Gives the same output as the two-argument form, because Settings carries only width and color
   * and cannot hold a style.
   */
  def apply(s: Settings): Attr =
    Attr("border", s"${s.nv} solid ${s.cv}")

  def right(nv: NumericValue, cv: ColorValue): Attr =
    Attr("border-right", s"$nv solid $cv")

  def right(nv: NumericValue, bs: BorderStyle, cv: ColorValue): Attr =
    Attr("border-right", s"$nv $bs $cv")

  def right(s: Settings): Attr =
    Attr("border-right", s"${s.nv} solid ${s.cv}")

  def left(nv: NumericValue, cv: ColorValue): Attr =
    Attr("border-left", s"$nv solid $cv")

  def left(nv: NumericValue, bs: BorderStyle, cv: ColorValue): Attr =
    Attr("border-left", s"$nv $bs $cv")

  def left(s: Settings): Attr =
    Attr("border-left", s"${s.nv} solid ${s.cv}")

  def top(nv: NumericValue, cv: ColorValue): Attr =
    Attr("border-top", s"$nv solid $cv")

  def top(nv: NumericValue, bs: BorderStyle, cv: ColorValue): Attr =
    Attr("border-top", s"$nv $bs $cv")

  def top(s: Settings): Attr =
    Attr("border-top", s"${s.nv} solid ${s.cv}")

  def bottom(nv: NumericValue, cv: ColorValue): Attr =
    Attr("border-bottom", s"$nv solid $cv")

  def bottom(nv: NumericValue, bs: BorderStyle, cv: ColorValue): Attr =
    Attr("border-bottom", s"$nv $bs $cv")

  def bottom(s: Settings): Attr =
    Attr("border-bottom", s"${s.nv} solid ${s.cv}")

  /**
   * The logical inline and block sides have no BorderStyle overload, so their output is always
   * solid.
   */
  def inlineStart(nv: NumericValue, cv: ColorValue): Attr =
    Attr("border-inline-start", s"$nv solid $cv")

  def inlineStart(s: Settings): Attr =
    Attr("border-inline-start", s"${s.nv} solid ${s.cv}")

  def inlineEnd(nv: NumericValue, cv: ColorValue): Attr =
    Attr("border-inline-end", s"$nv solid $cv")

  def inlineEnd(s: Settings): Attr =
    Attr("border-inline-end", s"${s.nv} solid ${s.cv}")

  def blockStart(nv: NumericValue, cv: ColorValue): Attr =
    Attr("border-block-start", s"$nv solid $cv")

  def blockStart(s: Settings): Attr =
    Attr("border-block-start", s"${s.nv} solid ${s.cv}")

  def blockEnd(nv: NumericValue, cv: ColorValue): Attr =
    Attr("border-block-end", s"$nv solid $cv")

  def blockEnd(s: Settings): Attr =
    Attr("border-block-end", s"${s.nv} solid ${s.cv}")

  /**
   * The value is nv's string form alone, with no style or color.
   */
  def radius(nv: NumericValue): Attr =
    Attr("border-radius", s"$nv")

  /**
   * Bundles one width/color pair so it can be reused across several sides.
   */
  final case class Settings(nv: NumericValue, cv: ColorValue)

  /**
   * These presets all use Px1 and edgeColor and are evaluated once, when Border is first accessed.
   */
  val edged: Attr = Border(Px1, edgeColor)
  val endEdge: Attr = Border.inlineEnd(Px1, edgeColor)
  val startEdge: Attr = Border.inlineStart(Px1, edgeColor)
  val topEdge: Attr = Border.top(Px1, edgeColor)
  val bottomEdge: Attr = Border.bottom(Px1, edgeColor)
}
