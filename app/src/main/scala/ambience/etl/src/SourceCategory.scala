package ambience.etl
package src

/** The src steps: records from URLs, HTTP posts, datasets and timers. */
object SourceCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(
    URLReader, URLFieldReader, PostJsonReader, PostBytesReader, PostRawReader, DatasetReader, DatasetFieldReader,
    Timer, DaemonTimer)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.src", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

  /** The response headers added to the record as the rest steps add them. */
  def withResponseHeaders(includeHeadersInResponse: String, headers: Array[(String, String)])(doc: ETLRecord): ETLRecord =
    rest.RESTCategory.withResponseHeaders(includeHeadersInResponse, headers)(doc)
}
