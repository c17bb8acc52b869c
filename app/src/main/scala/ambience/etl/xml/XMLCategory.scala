package ambience.etl
package xml

/** The xml steps: records from XML, XML trees, XSLT transforms. */
object XMLCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(XMLReader, XMLTreeReader, XSLTProcessor)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.xml", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
