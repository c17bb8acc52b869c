/*
 * Identifies a step within a chain and prints as [chain,step,index].
 */
package ambience.etl

final case class ETLPosition(chainName : String, stepName : String, stepIdx : Int) {
  override def toString: String = s"[$chainName,$stepName,$stepIdx]"
}
