/*
 * Pins a step to its place by chain set id and chain name.
 */
package ambience.etl

final case class ETLStepPosition(
    chainSetId: String,
    chainName:  String,
    step:       ETLStep
)
