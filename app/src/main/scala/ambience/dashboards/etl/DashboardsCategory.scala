/*
 * Groups the Download and Upload step builders into one dashboards category and registers each
 * with the step registry, along with the "dashboards-etl" i18n bundle.
 */
package ambience.dashboards.etl

import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import com.alvator.arch.{Elixir, SystemConfig}

object DashboardsCategory extends ETLNodeCategory {

  val systemConfig: SystemConfig = Elixir.get
  
  lazy val all = List(
    Download,
    Upload
  )

  /**
   * Step types follow the order of all.
   */
  lazy val definition = ETLStepCategory("Category.dashboards", all.map { 
    builder => builder.stepType 
  })

  def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("dashboards-etl")
  }
}
