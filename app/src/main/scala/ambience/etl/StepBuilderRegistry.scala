/*
 * Maps each step type to a single builder; registering another builder for that type replaces the
 * earlier one.
 */
package ambience.etl

import scala.collection.mutable.HashMap
import ambience.etl.serverui.PanelBuilder

object StepBuilderRegistry {
  private val registry = HashMap[ETLStepType, Builder]()

  def getStepCount: Int = registry.size

  def register(builder: Builder): Unit = {
    registry += builder.stepType -> builder
  }

  def addI18N(name: String): Unit = I18NRegistry.add(name)

  def get(stepType: ETLStepType): Option[Builder] = {
    registry.get(stepType)
  }

  def getPanelBuilder(stepType: ETLStepType): Option[PanelBuilder] = {
    // None both when nothing is registered and when the builder is not a PanelBuilder.
    registry.get(stepType).collect {
      case pb: PanelBuilder => pb
    }
  }

}
