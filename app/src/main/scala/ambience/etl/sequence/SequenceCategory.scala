package ambience
package etl
package sequence

/** The sequence steps: numbers given to records, per record, per group, round robin. */
object SequenceCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(SequencePerRecord, SequencePerGroup, SequencePerRecordPerGroup, SequenceRoundRobin, SequenceFromField)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.sequence", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
