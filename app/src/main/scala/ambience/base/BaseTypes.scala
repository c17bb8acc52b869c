package ambience.base

/** Base types of the platform. Its one importer (ambience.etl.booleanops.BitsToInteger) uses none of them, so it holds none. */
object BaseTypes
