/*
 * Evaluates MongoDB-style query predicates in memory against a BSON `Document`, returning whether
 * the document matches. Each case class holds one operator, and `And`, `Or` and `Not` nest them
 * into a tree that `matches` walks recursively. Leaf filters read the field through the imported
 * `get` helper, which yields an `Option`. They treat a missing field as a non-match, except `Ne`
 * and `NotExists`, which then match. Ordered comparisons are delegated to `Ordering.compare`.
 */
package com.alvator.codex

import com.alvator.arch.LoggingHelper2
import com.alvator.bson.Ordering
import com.alvator.mongodb.BsonETL.*
import org.bson.{BsonArray, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters.ListHasAsScala
import scala.util.{Failure, Success, Try}

sealed trait CodexFilter {
  def matches(doc: Document): Boolean
}

object CodexFilter extends LoggingHelper2 {

  /**
   * With no sub-filters `forall` is true, so `And()` matches every document.
   */
  final case class And(filters: CodexFilter*) extends CodexFilter {
    override def matches(doc: Document): Boolean =
      filters.forall(_ matches doc)
  }

  final case class Or(filters: CodexFilter*) extends CodexFilter {
    override def matches(doc: Document): Boolean =
      // With no sub-filters `exists` is false, so `Or()` matches nothing.
      filters.exists(_ matches doc)
  }

  case object All extends CodexFilter {
    override def matches(doc: Document): Boolean = true
  }

  final case class Not(filter: CodexFilter) extends CodexFilter {
    override def matches(doc: Document): Boolean =
      !filter.matches(doc)
  }

  final case class Eq(key: String, value: BsonValue) extends CodexFilter {
    override def matches(doc: Document): Boolean = {
      get(doc, key) match {
        // an array matches if it equals the value or contains it
        case Some(array: BsonArray) =>
          // For a field holding [1,2], `Eq(key, 2)` matches through containment, and `Eq(key,
          // [1,2])` matches through whole-array equality.
          array == value || array.getValues.asScala.contains(value)
        case Some(value0) =>
          value0 == value
        case _ => false
      }
    }
  }

  final case class Gt(key: String, value: BsonValue) extends CodexFilter {
    override def matches(doc: Document): Boolean = {
      get(doc, key) match {
        case Some(value0) =>
          Ordering.compare(value0, value) > 0
        // A missing field fails every ordered comparison, so `Not(Gt(k, v))` matches documents
        // lacking `k` while `Lte(k, v)` does not.
        case None =>
          false
      }
    }
  }

  final case class Lt(key: String, value: BsonValue) extends CodexFilter {
    override def matches(doc: Document): Boolean = {
      get(doc, key) match {
        case Some(value0) =>
          Ordering.compare(value0, value) < 0
        case None =>
          false
      }
    }
  }

  final case class Gte(key: String, value: BsonValue) extends CodexFilter {
    override def matches(doc: Document): Boolean = {
      get(doc, key) match {
        case Some(value0) =>
          Ordering.compare(value0, value) >= 0
        case None =>
          false
      }
    }
  }

  final case class Lte(key: String, value: BsonValue) extends CodexFilter {
    override def matches(doc: Document): Boolean = {
      get(doc, key) match {
        case Some(value0) =>
          Ordering.compare(value0, value) <= 0
        case None =>
          false
      }
    }
  }

  final case class Ne(key: String, value: BsonValue) extends CodexFilter {
    override def matches(doc: Document): Boolean = {
      get(doc, key) match {
        case Some(array: BsonArray) =>
          // This is the exact negation of `Eq`, so a field holding [1,2] fails `Ne(key, 2)`.
          array != value && !array.getValues.asScala.contains(value)
        case Some(value0) =>
          value0 != value
        case None =>
          // An absent field counts as not equal, so it matches.
          true
      }
    }
  }

  final case class Regex(key: String, pattern: String) extends CodexFilter {
    /**
     * The pattern is compiled once, when the filter is built. A pattern that fails to compile is
     * logged, and this filter then matches no document.
     */
    val optRegex: Option[scala.util.matching.Regex] =
      Try(pattern.r) match {
        case Success(value) =>
          Some(value)
        case Failure(ex) =>
          log.error(s"Can't parse RegEx($key,$pattern): $ex")
          None
      }

    def matches(doc: Document): Boolean =
      optRegex.exists { regex =>
        get(doc, key) match {
          case Some(bsonString: BsonString) =>
            // Unanchored, the pattern "ab" matches "xaby". Non-string values, including arrays of
            // strings, never match.
            regex.unanchored.matches(bsonString.getValue)
          case _ => false
        }
      }
  }

  final case class Exists(key: String) extends CodexFilter {
    def matches(doc: Document): Boolean =
      get(doc, key).isDefined
  }

  final case class NotExists(key: String) extends CodexFilter {
    def matches(doc: Document): Boolean =
      get(doc, key).isEmpty
  }

  final case class Size(key: String, value: Int) extends CodexFilter {
      def matches(doc: Document): Boolean =
        get(doc, key) match {
          case Some(array: BsonArray) =>
            // Only array fields can match, compared by their element count; scalars and missing
            // fields fail.
            array.size == value
          case _ => false
        }
  }

  final case class In(key: String, values: Set[BsonValue]) extends CodexFilter {
    override def matches( doc: Document): Boolean =
      // A field holding [1,3] matches the values {3,5}, because any shared element is enough. An
      // empty set or a missing field never matches.
      get(doc, key).exists {
        case array: BsonArray =>
          val items = array.getValues.asScala
          values.exists(items.contains)
        case value =>
          values.contains(value)
      }
  }
}
