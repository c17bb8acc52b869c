/*
 * Defines three string constants for dataset types: Cached, ETL and MongoDB.
 */
package ambience.datasets

object DSType {
  val Cached = "Cached"
  val ETL = "ETL"
  val MongoDB = "MongoDB"
}
