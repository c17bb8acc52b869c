package ambience
package etl
package array

/** The array steps: reduce the values of an array field to one. */
object ArrayCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(reduce.Concat)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.array", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
