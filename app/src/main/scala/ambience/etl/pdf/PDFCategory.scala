package ambience.etl
package pdf

/** The pdf steps: PDF documents in a record's bytes, rendered and read. */
object PDFCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(RenderToImage, GetMetadata)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.pdf", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
