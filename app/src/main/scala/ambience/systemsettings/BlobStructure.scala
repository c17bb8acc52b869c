/*
 * Immutable settings record; every field has a default, so callers may name any subset.
 */
package ambience.systemsettings

final case class BlobStructure(
  _id: String = "", 
  name: String = "",
  clientId: String = "",
  secret: String = "",
  tenantId: String = "",
  storageAccount: String = "",
  containerName: String = "",
  path: String = "",
  enabled: Boolean = true
)
