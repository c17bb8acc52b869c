package ambience.etl
package result

/** Steps that mark what a chain's records are for: an HTTP endpoint, a dataset, a validation, a redirect. */
object ResultCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(HttpEndpoint, DatasetEndpoint, ValidationEndpoint, RedirectEndpoint)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.result", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
