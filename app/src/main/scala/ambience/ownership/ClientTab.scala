/*
 * Immutable tab record whose two Boolean flags are the positive counterparts of OwnershipTab's
 * hide flags.
 */
package ambience
package ownership

final case class ClientTab(
  id: String,
  title: String,
  icon: String,
  hasRoles: Boolean,
  hasEnabled: Boolean
)
