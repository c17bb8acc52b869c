/*
 * Immutable settings for one export: source database and collection, filter items, discard list,
 * and metadata and gzip flags.
 */
package ambience.exportdata

case class ExportInfo(
    exportId: String,
    database: String,
    collection: String,
    exportType: String,
    filters: List[FilterItem],
    discardList: List[String],
    discardMetadata: Boolean,
    gzipExport: Boolean
)
