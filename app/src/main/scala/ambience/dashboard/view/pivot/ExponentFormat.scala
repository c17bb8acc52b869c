/*
 * Scales a number down for display and records a suffix naming the scale, keeping the unscaled
 * value alongside. `build` turns a format code into one of the scaling functions, and `Choices`
 * pairs each label with the code that `build` matches. Any unmatched code, such as "none", leaves
 * the number as it is.
 */
package ambience.dashboard.view.pivot

final case class ExponentFormat(original: Double, result: Double, suffix: String)

object ExponentFormat {
  val Choices = List(
    ""          -> "none",
    "Exponent"  -> "e",
    "SI"        -> "SI",
    "B"         -> "B")

  def build(ef: String): Double => ExponentFormat = ef match {
    case "e" =>
      applyE
    case "SI" =>
      applySI
    case "B" =>
      applyB
    case _ =>
      number => ExponentFormat(number, number, "")
  }

  /**
   * Divides by the largest power of ten from 1e2 to 1e12 that the number strictly exceeds: 150
   * gives 1.5 "e2", and 5e14 stays capped at 500 "e12". Values at or below 100, negatives
   * included, come back unscaled.
   */
  def applyE(number: Double): ExponentFormat = {
    if (number > 1e12) ExponentFormat(number, number / 1e12, "e12")
    else if (number > 1e11) ExponentFormat(number, number / 1e11, "e11")
    else if (number > 1e10) ExponentFormat(number, number / 1e10, "e10")
    else if (number > 1e9) ExponentFormat(number, number / 1e9, "e9")
    else if (number > 1e8) ExponentFormat(number, number / 1e8, "e8")
    else if (number > 1e7) ExponentFormat(number, number / 1e7, "e7")
    else if (number > 1e6) ExponentFormat(number, number / 1e6, "e6")
    else if (number > 1e5) ExponentFormat(number, number / 1e5, "e5")
    else if (number > 1e4) ExponentFormat(number, number / 1e4, "e4")
    else if (number > 1e3) ExponentFormat(number, number / 1e3, "e3")
    else if (number > 1e2) ExponentFormat(number, number / 1e2, "e2")
    else  ExponentFormat(number, number, "")
  }

  /**
   * Thresholds are strict, so exactly 1000 stays unscaled while 2500 gives 2.5 "k".
   */
  def applySI(number: Double): ExponentFormat = {
    if (number > 1e15) ExponentFormat(number, number / 1e15, "P")// Peta-
    else if (number > 1e12) ExponentFormat(number, number / 1e12, "T")// Tera-
    else if (number > 1e9) ExponentFormat(number, number / 1e9, "G")// Giga-
    else if (number > 1e6) ExponentFormat(number, number / 1e6, "M") // Mega-
    else if (number > 1e3) ExponentFormat(number, number / 1e3, "k") // Kilo-
    else ExponentFormat(number, number, "")
  }

  def applyB(number: Double): ExponentFormat = {
    if (number > 1e9) ExponentFormat(number, number / 1e9, "B") //Billions
    else if (number > 1e6) ExponentFormat(number, number / 1e6, "M") //Millions
    else if (number > 1e3) ExponentFormat(number, number / 1e3, "k") //Thousands
    else ExponentFormat(number, number, "")
  }
}
