package ambience
package etl
package compare

/** The compare steps: fields compared, top and bottom records, rules checked. */
object CompareCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(CompareType, ArrayContainsField, TopX, BottomX, RulesCheckField, RulesCheckChain)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.compare", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
