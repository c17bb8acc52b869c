package ambience.etl
package security

/** The security steps: the fields a record keeps. */
object SecurityCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(Keep)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.security", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
