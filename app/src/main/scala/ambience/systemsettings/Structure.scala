/*
 * Immutable settings record whose text fields default to empty strings and whose enabled flag
 * defaults to true.
 */
package ambience.systemsettings

final case class Structure(
  _id: String = "", 
  name: String = "",
  region: String = "",
  access: String = "",
  secret: String = "",
  bucket: String = "",
  path: String = "",
  roleArn: String = "",
  roleSessionName: String = "",
  stsServiceEndpoint: String = "",
  enabled: Boolean = true
)
