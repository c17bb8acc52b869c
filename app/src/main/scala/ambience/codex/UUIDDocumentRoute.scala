package ambience.codex

import ambience.framework.UUIDDocumentRoute2

/** The document routes (UUIDDocumentRoute2) of a codex collection's documents; changes need `privilegeToEdit`. */
class UUIDDocumentRoute(mgr: UUIDDocumentManager, privilegeToEdit: String) extends UUIDDocumentRoute2(mgr, privilegeToEdit)

object UUIDDocumentRoute {
  def apply(mgr: UUIDDocumentManager, privilegeToEdit: String): UUIDDocumentRoute = new UUIDDocumentRoute(mgr, privilegeToEdit)
}
