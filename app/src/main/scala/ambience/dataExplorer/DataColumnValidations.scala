/*
 * Stores one column's validation results as a name-to-text map plus group counts, and wraps such a
 * map in ValidationProperties to read fixed entries as typed values.
 */
package ambience.dataExplorer

import DataColumnValidations._
final case class DataColumnValidations(
  column: String
, validations: ValidationSet
, groupCounts: Groups
)

object DataColumnValidations {
  def empty: ValidationSet = Map.empty
  type ValidationSet = Map[String, String]
  type Groups = Map[String, Int]

  class ValidationProperties(vs: ValidationSet) {
    def dataType: String = stringProperty("Data Type")
    def nulls: Int = intProperty("Nulls")
    def unique: Int = intProperty("Unique")
    def countV: Int = intProperty("Count")
    def maxV: String = stringProperty("Maximum")
    def minV: String = stringProperty("Minimum")

    /**
     * Yields -1 when the entry is missing or its text does not parse as an integer, e.g. "12a".
     */
    private def intProperty(name: String): Int =
      intOptProperty(name).getOrElse(-1)

    private def intOptProperty(name: String): Option[Int] =
      vs.get(name)
        .flatMap(_.toIntOption)

    def stringProperty(name: String): String =
      stringOptProperty(name).getOrElse("")

    def stringOptProperty(name: String): Option[String] =
      vs.get(name)
  }
}
