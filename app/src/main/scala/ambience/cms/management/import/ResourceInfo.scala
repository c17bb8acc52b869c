/*
 * Pairs one zip entry and its resource id with the store category name it had and the one it gets,
 * plus an optional content id.
 */
package ambience.cms.management.`import`

import ambience.cms.management.ZipItem
import ambience.cms.management.resources.ResourcesManager.StoreCategoryName

final case class ResourceInfo(
  zipItem: ZipItem,
  resourceId: String,
  oldScn: StoreCategoryName,
  newScn: StoreCategoryName,
  contentId: Option[String] = None
)
