package ambience.etl
package structure

/** The structure steps: the values throughout a record's documents and arrays. */
object StructureCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(SubstituteI18N)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.structure", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
