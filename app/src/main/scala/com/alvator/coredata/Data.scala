/*
 * Models dataset schemas as a closed set of data types identified by string ids, fields that carry
 * a type and optional properties, and schemas as lists of fields. Types can be looked up by id or
 * by BSON type name. The circe codecs write each type as its id and can read back a field whose
 * properties are absent from the JSON.
 */
package com.alvator.coredata

import io.circe.{Decoder, Encoder, Json}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

/**
 * The data model of datasets: a schema is a list of fields, each with a data type (stored by its
 * id, e.g. "Int32") and optional properties (the values it takes, whether it is visible/hidden).
 */
object Data {
  sealed abstract class Type(val id: String)

  case object StringType       extends Type("String")
  case object Int32Type        extends Type("Int32")
  case object Int64Type        extends Type("Int64")
  case object DoubleType       extends Type("Double")
  case object DecimalType      extends Type("Decimal")
  case object BooleanType      extends Type("Boolean")
  case object TimestampType    extends Type("Timestamp")
  case object IsoLocalDateType extends Type("IsoLocalDate")
  case object IsoLocalTimeType extends Type("IsoLocalTime")
  case object BinaryType       extends Type("Binary")
  case object IdType           extends Type("Id")
  case object DocumentType     extends Type("Document")
  case object ArrayType        extends Type("Array")
  case object Unknown          extends Type("Unknown")

  /**
   * fromId searches this list, so a new Type object must be added here too, or its id will decode
   * as Unknown.
   */
  val Types: List[Type] = List(StringType, Int32Type, Int64Type, DoubleType, DecimalType, BooleanType, TimestampType,
    IsoLocalDateType, IsoLocalTimeType, BinaryType, IdType, DocumentType, ArrayType, Unknown)

  /** The type with the id; Unknown for any other. */
  def fromId(id: String): Type = Types.find(_.id == id).getOrElse(Unknown)

  /** The type of a BSON value by its BsonType name ("INT32", "DATE_TIME", ...). */
  def fromBsonName(name: String): Type = name match {
    case "STRING"                 => StringType
    case "INT32"                  => Int32Type
    case "INT64"                  => Int64Type
    case "DOUBLE"                 => DoubleType
    case "DECIMAL128"             => DecimalType
    case "BOOLEAN"                => BooleanType
    // Both BSON date-time and BSON timestamp map to TimestampType; IsoLocalDateType and
    // IsoLocalTimeType have no BSON name and come only from ids.
    case "DATE_TIME" | "TIMESTAMP" => TimestampType
    case "BINARY"                 => BinaryType
    case "OBJECT_ID"              => IdType
    case "DOCUMENT"               => DocumentType
    case "ARRAY"                  => ArrayType
    case _                        => Unknown
  }

  def isNumeric(t: Type): Boolean = t match {
    // Only the four number types count; Boolean and Timestamp do not.
    case Int32Type | Int64Type | DoubleType | DecimalType => true
    case _                                                => false
  }

  /** The values a field takes, when there are few. */
  final case class Choices(values: List[Json])

  final case class FieldProperties(choices: Option[Choices] = None, visible: Option[Boolean] = None, hidden: Option[Boolean] = None)

  def EmptyFieldProperties(): FieldProperties = FieldProperties()

  final case class Field(name: String, dataType: Type, properties: FieldProperties = FieldProperties())

  final case class Schema(fields: List[Field])

  implicit val encodeType: Encoder[Type] = Encoder.encodeString.contramap(_.id)
  /**
   * Decoding never fails on an unrecognised id but yields Unknown, which then encodes as
   * "Unknown", so the original id is not kept.
   */
  implicit val decodeType: Decoder[Type] = Decoder.decodeString.map(fromId)

  implicit val encodeChoices: Encoder[Choices] = Encoder.encodeList[Json].contramap(_.values)
  implicit val decodeChoices: Decoder[Choices] = Decoder.decodeList[Json].map(Choices(_))

  /**
   * Properties left at None are dropped from the output, so empty properties encode as {} instead
   * of three nulls.
   */
  implicit val encodeFieldProperties: Encoder[FieldProperties] = deriveEncoder[FieldProperties].mapJson(_.dropNullValues)
  implicit val decodeFieldProperties: Decoder[FieldProperties] = deriveDecoder[FieldProperties]

  implicit val encodeField: Encoder[Field] = deriveEncoder[Field]
  implicit val decodeField: Decoder[Field] = Decoder.instance { c =>
    for {
      name       <- c.get[String]("name")
      dataType   <- c.get[Type]("dataType")
      // A missing properties key decodes as empty properties, while the derived encoder always
      // writes the key.
      properties <- c.getOrElse[FieldProperties]("properties")(FieldProperties())
    } yield Field(name, dataType, properties)
  }

  implicit val encodeSchema: Encoder[Schema] = deriveEncoder[Schema]
  implicit val decodeSchema: Decoder[Schema] = deriveDecoder[Schema]
}
