package ambience
package etl
package dateops

/** The date steps: ISO dates (yyyy-MM-dd) in string fields parsed, shifted, compared and formatted. */
object DateCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(Today, Standardize, Format, AddSubtract, AddSubtractField, Adjust, FirstLast, ExtractComponent, AgeInYears,
      DateDiffField, DateDiffsField, PeriodElapsedFromDate, Max, MaxField, Min, MinField)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.date", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
