package ambience.etl
package image

/** The image steps: images in a record's bytes, changed. */
object ImageCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(Crop)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.image", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
