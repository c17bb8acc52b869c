/*
 * Holds one snapshot's inputs as a single immutable value: user, store, snapshot and group names,
 * sites keyed by id, page and template JSON, a JS file and includes.
 */
package ambience.cms.management.snapshots

import java.io.File

import ambience.cms._
import ambience.cms.management.sites.SitesManager.Site
import ambience.module.UserDB.User
import io.circe._

sealed case class SnapshotContext(
  user: User,
  store: String,
  snapshotName: String,
  siteMap: Map[SiteId, Site],
  groupName: String,
  group: Json,
  pages: List[Page],
  groupPages: List[Json],
  templates: List[Json],
  codeJsFile: File,
  includes: IncludesHelper.Includes,
)
