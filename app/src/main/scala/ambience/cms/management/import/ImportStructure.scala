/*
 * Bundles a group's JSON with its page, template and resource JSON.
 */
package ambience.cms.management.`import`

import io.circe.Json

final case class ImportStructure(
  group: Json,
  pages: Vector[Json],
  templates: Vector[Json],
  resources: Vector[Json])
