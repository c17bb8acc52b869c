/*
 * Groups the five redirect ETL builders into one category: register adds each to
 * StepBuilderRegistry with the redirect-etl translations, and definition lists their step types.
 */
package ambience
package redirect
package etl

import com.alvator.arch.{Elixir, SystemConfig}
import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object RedirectCategory extends ETLNodeCategory {

  val systemConfig: SystemConfig = Elixir.get[SystemConfig]

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.redirect", all map { _.stepType })

  def register(): Unit = {
    all foreach { step => StepBuilderRegistry.register(step) }
    StepBuilderRegistry.addI18N("redirect-etl")
  }

  /**
   * The order of this list sets the order of step types in definition.
   */
  lazy val all: List[Builder] =
    AddRedirect :: RemoveRedirect :: EnableRedirect :: DisableRedirect :: ListRedirect :: Nil

}
