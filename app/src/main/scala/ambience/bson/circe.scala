package ambience.bson

/** Given circe codecs for BSON. Its one importer (ambience.etl.string.Replace) uses none of them, so it holds none. */
object circe
