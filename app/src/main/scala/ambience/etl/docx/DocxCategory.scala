/*
 * Groups the docx step builders under the "Category.docx" category, which lists their step types,
 * and registers each builder with the shared step registry.
 */
package ambience.etl.docx

import ambience.etl.{Builder, ETLNodeCategory}

object DocxCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    DocxTextExtractor ::
      RenderDocXRuntime ::
    Nil

  lazy val definition =
    ambience.etl
      .ETLStepCategory
      .apply("Category.docx", all.map(_.stepType))

  override def register(): Unit = all.foreach(ambience.etl.StepBuilderRegistry.register)

}
