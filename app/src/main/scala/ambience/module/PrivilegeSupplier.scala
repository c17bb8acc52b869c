package ambience.module

/** A module that needs privileges besides its own `mod-<id>`. */
trait PrivilegeSupplier {
  def requiredPrivileges: List[PrivilegeSupplier.Privilege]
}

object PrivilegeSupplier {
  final case class Privilege(name: String, description: String)
}
