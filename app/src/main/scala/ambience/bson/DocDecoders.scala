package ambience.bson

/** The given decoders of documents GetTags imports; it uses none of its own yet, so none are here. */
object DocDecoders
