package ambience.etl

/**
 * Implicits for ETL records. Setting a field (`doc.put(field, value)`) comes with `ambience.bson.BsonETL._`,
 * which its one importer (ambience.etl.timestamp.ZoneDiffDays) imports too, so it holds none of its own.
 */
object ETLImplicits
