package ambience.module

/** The menu group a module is listed under. */
sealed trait ModuleCategory

object ModuleCategory {
  case object Admin extends ModuleCategory

  trait Supplier {
    def moduleCategory: ModuleCategory
  }
}
