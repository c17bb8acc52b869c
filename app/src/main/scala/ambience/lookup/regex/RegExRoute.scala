package ambience.lookup.regex

import ambience.lookup.LookupTableRoute

/** The table of named regular expressions. */
object RegExRoute extends LookupTableRoute("regex")
