/*
 * Groups the BlendWith mixing step into an ETL category and registers its builder and
 * translations.
 */
package ambience.dataMixer.etl

import ambience.etl._

object DataMixerCategory extends ETLNodeCategory {

  /**
   * One list feeds both the category definition and the registration.
   */
  private val all = List(BlendWith)

  override val definition: ETLStepCategory =
    ETLStepCategory("Category.mix", all.map(b => b.stepType))

  override def register(): Unit = {
    all.foreach(StepBuilderRegistry.register(_))
    StepBuilderRegistry.addI18N("datamixer-etl")
  }

}
