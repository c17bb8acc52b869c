package ambience.base

/** Base types of the platform. Its one importer (045 boolean.BitsToInteger) uses none of them, so it holds none. */
object BaseTypes
