/*
 * Groups step types into categories, each keyed by a string id.
 */
package ambience.etl

final case class ETLStepCategories(
    categories: List[ETLStepCategory]
)

final case class ETLStepCategory(
    categoryId: String,
    stepTypes: List[ETLStepType]
)
