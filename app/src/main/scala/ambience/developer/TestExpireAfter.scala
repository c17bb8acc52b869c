/*
 * Bundles database and collection names, a field name and an integer expireAfterSeconds value.
 */
package ambience.developer

case class TestExpireAfter(
    dbName: String,
    cltnName: String,
    field: String,
    expireAfterSeconds: Int
)
