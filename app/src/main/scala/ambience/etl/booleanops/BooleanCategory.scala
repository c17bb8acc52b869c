package ambience
package etl
package booleanops

/** The boolean steps: logic over boolean fields, and records kept or dropped by them. */
object BooleanCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(AndOperation, OrOperation, XOrOperation, NotOperation, EitherOperation, Exists, Describe, SumTrues,
      BitsToInteger, Retain, Discard, Simulate)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.boolean", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
