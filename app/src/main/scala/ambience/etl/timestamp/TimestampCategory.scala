package ambience
package etl
package timestamp

/** The timestamp steps: BSON date-times made, parsed, shifted, compared, formatted and split into parts. */
object TimestampCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(Now, ParseString, LocalFormat, AddSubMillis, DiffMs, EarlierLater, LocalDiffDays, ZoneDiffDays, LocalExtract,
      ZoneExtract, ZoneFieldExtract, LocalFirstLast, ToLocalDate, ToLocalTime)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.timestamp", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
