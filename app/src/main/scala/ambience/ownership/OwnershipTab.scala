/*
 * Tab settings tied to a database and collection with an optional privilege, convertible into a
 * ClientTab.
 */
package ambience
package ownership

final case class OwnershipTab(
  id: String,
  title: String,
  icon: String,
  privilege: Option[String],
  database: String,
  collection: String,
  hideRoles: Boolean,
  hideEnabled: Boolean
) {
  /**
   * Drops privilege, database and collection and inverts both flags, so hideRoles = true yields
   * hasRoles = false.
   */
  def asClientTab: ClientTab =
    ClientTab(id, title, icon, !hideRoles, !hideEnabled)
}
