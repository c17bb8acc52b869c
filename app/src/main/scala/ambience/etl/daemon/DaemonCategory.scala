/*
 * Lists ETLDaemonSignature as the only daemon step under Category.daemon, and register hands its
 * builder to StepBuilderRegistry.
 */
package ambience.etl.daemon

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object DaemonCategory extends ETLNodeCategory {
  lazy val all: List[Builder] = List(ETLDaemonSignature)

  lazy val definition: ETLStepCategory = ETLStepCategory("Category.daemon", all.map(_.stepType))

  def register(): Unit = all.foreach(StepBuilderRegistry.register)
}
