package ambience.bson

/** Given circe codecs for BSON. Its one importer (045 string.Replace) uses none of them, so it holds none. */
object circe
