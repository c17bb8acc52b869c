package ambience
package etl
package filter

/** The filter steps: records kept by a boolean field. */
object FilterCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(BooleanFilter)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.filter", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
