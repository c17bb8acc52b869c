/*
 * Immutable value that holds two CreateIndexRequest values, newIndexRow and oldIndexRow, so they
 * travel together.
 */
package ambience.developer

final case class EditIndexRequest(newIndexRow: CreateIndexRequest, oldIndexRow: CreateIndexRequest)
