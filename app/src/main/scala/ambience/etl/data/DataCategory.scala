package ambience.etl
package data

/** The data steps: codes decoded and encoded, values put in bins, trial seeds, summary reports. */
object DataCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(Decode, Encode, MakeBin, MakeBins, SeedTrials, GenerateSummaryReport)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.data", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
