/*
 * Describes an ETL chain with display metadata, ordered steps and test inputs.
 */
package ambience
package etl

import scala.collection.immutable._

/**
 * Every field has an empty default, so a chain can be built from any subset.
 */
final case class ETLChain(
  name:        String                  = "",
  description: String                  = "",
  group:       String                  = "",
  icon:        String                  = "",
  color:       String                  = "",
  steps:       Vector[ETLStep]         = Vector.empty,
  testInput:   Vector[ETLTestInput]    = Vector.empty
)
