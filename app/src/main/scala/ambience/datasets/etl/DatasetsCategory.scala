/*
 * Collects the dataset ETL step builders in one list. That list drives both the category
 * definition, by step type, and registration with StepBuilderRegistry, which also loads the
 * "datasets-etl" translations.
 */
package ambience
package datasets
package etl

import ambience.etl.*
import com.alvator.arch.LogMessage.Error
import monix.execution.Scheduler.Implicits.global as scheduler

object DatasetsCategory extends ETLNodeCategory:
  lazy val all = List(
    BumpETag,
    DiscardSchemaChoices,
    Download,
    InferSchema,
    RetainSchemaChoices,
    SetSchemaChoices,
    UpdateCachedDataset,
    Upload,
  )

  lazy val definition = ETLStepCategory(
    "Category.datasets",
    all.map(b => b.stepType)
  )

  def register() =
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("datasets-etl")

  def privilegeCheckWrapper(cxt: Builder.Context)(
      fn: BsonFlow
  ): BsonFlow = from =>
    // Without the privilege, the incoming flow is only logged as an error and emits no elements.
    if cxt.user.privileges.contains("mod-datasets") then fn(from)
    else cxt.logStart(from, Error("User does not have mod-datasets privilege")).ignoreElements
