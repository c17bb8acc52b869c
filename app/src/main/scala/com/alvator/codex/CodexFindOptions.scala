/*
 * Holds optional find settings (projection, sort, skip, limit) in an immutable case class whose
 * fields all default to None; each companion helper builds an instance with just one setting set.
 */
package com.alvator.codex

object CodexFindOptions {
  sealed trait Projection
  /**
   * Retain and Discard each take any number of field names, including none.
   */
  final case class Retain(fields: String*)  extends Projection
  final case class Discard(fields: String*) extends Projection

  sealed trait Sort
  /**
   * Groups several Sort values, including nested Sorts, into one Sort.
   */
  final case class Sorts(sorts: Sort*)       extends Sort
  final case class Ascending(fields: String*)  extends Sort
  final case class Descending(fields: String*) extends Sort

  def projections(p: Projection): CodexFindOptions = CodexFindOptions(projections = Some(p))
  def sorts(s: Sort): CodexFindOptions             = CodexFindOptions(sorts = Some(s))
  def skip(i: Int): CodexFindOptions               = CodexFindOptions(skip = Some(i))
  def limit(i: Int): CodexFindOptions              = CodexFindOptions(limit = Some(i))
}

final case class CodexFindOptions(projections: Option[CodexFindOptions.Projection] = None,
                                  sorts: Option[CodexFindOptions.Sort] = None,
                                  skip: Option[Int] = None,
                                  limit: Option[Int] = None)
