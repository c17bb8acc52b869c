/*
 * Registers the single RML step, Ambience5RML, with the step builder registry and lists it under
 * "Category.rml".
 */
package ambience.etl.rml

import ambience.etl.{Builder, ETLNodeCategory}

object RMLCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    Ambience5RML ::
    Nil

  lazy val definition =
    ambience.etl
      .ETLStepCategory
      .apply("Category.rml", all.map(_.stepType))

  override def register(): Unit = all.foreach(ambience.etl.StepBuilderRegistry.register)

}
