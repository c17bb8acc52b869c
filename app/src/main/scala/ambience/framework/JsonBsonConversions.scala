package ambience.framework

/**
 * Conversions between circe Json and BSON documents. The datasets manager imports this object;
 * it uses none of its members, so none are kept here.
 */
object JsonBsonConversions
