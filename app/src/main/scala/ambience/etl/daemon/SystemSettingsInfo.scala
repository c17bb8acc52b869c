/*
 * An immutable settings record; omitted fields default to an empty user id and an empty runner
 * list.
 */
package ambience.etl.daemon

final case class SystemSettingsInfo(
    daemonUserId  : String       = ""
  , daemonRunners : List[String] = Nil
)
