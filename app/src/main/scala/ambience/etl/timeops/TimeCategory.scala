package ambience
package etl
package timeops

/** The time steps: ISO times of day (HH:mm:ss) in string fields parsed, shifted, compared and formatted. */
object TimeCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(LocalNow, Standardize, AddSubtract, Adjust, ExtractComponent, PeriodElapsedFromTime, Max, MaxField, Min,
      MinField)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.time", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
