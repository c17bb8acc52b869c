package ambience.lookup.constant

import ambience.lookup.LookupTableRoute

/** The table of named constants. */
object ConstantRoute extends LookupTableRoute("constant")
