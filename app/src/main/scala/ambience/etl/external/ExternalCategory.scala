/*
 * Lists RunCommand as the only external step under Category.external, and register hands its
 * builder to StepBuilderRegistry.
 */
package ambience.etl
package external

/** The external steps: configured commands run. */
object ExternalCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(RunCommand)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.external", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
