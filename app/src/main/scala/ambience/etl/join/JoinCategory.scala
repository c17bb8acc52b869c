package ambience.etl
package join

/** The join steps: records joined with the records of another chain. */
object JoinCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(InnerJoin, LeftJoin, OuterJoin, FullJoin, CrossJoin)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.join", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
