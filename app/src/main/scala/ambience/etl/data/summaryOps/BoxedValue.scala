/*
 * Pairs a numeric value, widened to Double, with its original BSON type.
 */
package ambience.etl.data.summaryOps

import org.bson._

case class BoxedValue(value: Option[Double], bType: BsonType)
