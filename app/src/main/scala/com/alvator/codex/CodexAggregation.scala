/*
 * Describes an aggregation pipeline as data: steps that discard, retain, match, group, add fields,
 * skip, limit and sort records, plus the filters, operations and value references those steps
 * carry. Each sealed family gets circe encoders and decoders derived through the configuration
 * given at the top, so a pipeline can be read from and written to JSON. No step is executed here.
 */
package com.alvator.codex

import io.circe._
import io.circe.derivation._

object CodexAggregation {
  /**
   * Every ConfiguredEncoder.derived and ConfiguredDecoder.derived call in this object picks up
   * this configuration implicitly.
   */
  given Configuration = Configuration.default

  /* Filters on an inidividual record */
  sealed trait Filter

  object Filter {
    /**
     * And, Or and Not hold further filters, so filters nest to any depth.
     */
    final case class And(filters: Filter*) extends Filter
    final case class Or (filters: Filter*) extends Filter

    final case object All                    extends Filter
    final case class  Not(filter: Filter)    extends Filter

    final case class Eq(key: String, value: Json) extends Filter
    final case class Gt(key: String, value: Json) extends Filter
    final case class Lt(key: String, value: Json) extends Filter

    final case class Gte(key: String, value: Json) extends Filter
    final case class Lte(key: String, value: Json) extends Filter

    final case class Ne(key: String, value: Json) extends Filter
    
    final case class Regex(key: String, pattern: String)  extends Filter
    final case class In   (key: String, values: Set[Json]) extends Filter

    /**
     * Filter is recursive through And, Or and Not, so this one codec covers whole filter trees.
     */
    implicit val encoder: Encoder[Filter] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[Filter] = ConfiguredDecoder.derived
  }

  sealed trait Operation

  object Operation {
    case object Count extends Operation
    final case class Sum    (field: String)    extends Operation
    final case class Average(field: String)    extends Operation
    final case class Min    (field: String)    extends Operation
    final case class Max    (field: String)    extends Operation
    /**
     * Push and Pull take a Reference, not a field name, so they can use a constant, a parameter or
     * a field.
     */
    final case class Push   (ref  : Reference) extends Operation
    final case class Pull   (ref  : Reference) extends Operation

    implicit val encoder: Encoder[Operation] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[Operation] = ConfiguredDecoder.derived

  } 

  sealed trait Reference
  object Reference {
    implicit val encoder: Encoder[Reference] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[Reference] = ConfiguredDecoder.derived
  }

  /**
   * These subtypes sit outside the Reference companion but still extend the sealed trait, so the
   * derived codecs above cover them.
   */
  final case class Constant (value: Json)  extends Reference
  final case class Parameter(key: String)  extends Reference
  final case class Field    (field: String) extends Reference

  /**
   * OpDefinition names a Group output and the operation computing it; AddDefinition names a field
   * AddFields sets from a reference.
   */
  final case class OpDefinition (name: String, op: Operation)
  final case class AddDefinition(name: String, ref: Reference)

  object OpDefinition {
    implicit val encoder: Encoder[OpDefinition] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[OpDefinition] = ConfiguredDecoder.derived
  }

  object AddDefinition {
    implicit val encoder: Encoder[AddDefinition] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[AddDefinition] = ConfiguredDecoder.derived
  }

  /* The kinds of aggregation steps */
  sealed trait Step

  final case class Discard   (fields: String*)             extends Step
  final case class Retain    (fields: String*)             extends Step
  final case class Match     (filter: Filter)              extends Step
  /**
   * keys lists grouping fields; values lists one OpDefinition per computed output.
   */
  final case class Group     (keys: List[String], values: List[OpDefinition])  extends Step
  final case class AddFields (values: List[AddDefinition]) extends Step
  final case class Skip      (n: Long)                     extends Step
  final case class Limit     (n: Long)                     extends Step
  sealed trait Sort extends Step
  /**
   * Sorts combines several sort specifications, including nested Sorts, into one step.
   */
  final case class Sorts     (sorts: Sort*)                extends Sort
  final case class Ascending (fields: String*)             extends Sort
  final case class Descending(fields: String*)             extends Sort

  object Sort {
    implicit val encoder: Encoder[Sort] = ConfiguredEncoder.derived
    implicit val decoder: Decoder[Sort] = ConfiguredDecoder.derived
  }

  /**
   * Step's subtypes include the Sort subtypes, so this codec covers every step kind.
   */
  implicit val encoder: Encoder[Step] = ConfiguredEncoder.derived
  implicit val decoder: Decoder[Step] = ConfiguredDecoder.derived
}
