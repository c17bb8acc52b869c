/*
 * Converts LogicItem rule trees to and from a Mongo-style JSON query form, in which each
 * comparison is written as {field: {"$op": value}}, $and and $or hold arrays, and a string that
 * starts with "$" names a field. toJson walks the tree recursively. fromJson picks the item by
 * JSON type and passes objects to fromJsonObject. That method tries $and, then $or, then reads the
 * object as a single field condition through fromFields, fromField, buildKeyValue and
 * fromKeyValue. Every parse step returns Either, so the first error message ends the whole parse.
 */
package ambience.businessrules.logic
import io.circe.{Json, JsonObject}

object JsonConverters {

  val DEq     = "$eq"
  val DNe     = "$ne"
  val DGt     = "$gt"
  val DLt     = "$lt"
  val DGte    = "$gte"
  val DLte    = "$lte"
  val DIn     = "$in"
  val DNin    = "$nin"
  val DExists = "$exists"
  val DAnd    = "$and"
  val DOr     = "$or"
  val DNot    = "$not"

  /**
   * Recurses through nested items; for example Eq("age", IntValue(3)) becomes {"age":{"$eq":3}},
   * and FieldValue("x") becomes the string "$x".
   */
  def toJson(logicItem: LogicItem): Json = logicItem match {
    case NullValue         => Json.Null
    case TextValue(text)   => Json.fromString(text)
    case FieldValue(field) => Json.fromString(s"$$$field")
    case IntValue(num)     => Json.fromLong(num)
    // fromDoubleOrString writes NaN or an infinite value as a JSON string, because JSON numbers
    // cannot hold them.
    case FloatValue(num)   => Json.fromDoubleOrString(num)
    case BooleanValue(b)   => Json.fromBoolean(b)
    case Eq(field, value)  => Json.obj(field -> Json.obj((DEq, toJson(value))))
    case Ne(field, value)  => Json.obj(field -> Json.obj((DNe, toJson(value))))
    case Gt(field, value)  => Json.obj(field -> Json.obj((DGt, toJson(value))))
    case Lt(field, value)  => Json.obj(field -> Json.obj((DLt, toJson(value))))
    case Gte(field, value) => Json.obj(field -> Json.obj((DGte, toJson(value))))
    case Lte(field, value) => Json.obj(field -> Json.obj((DLte, toJson(value))))
    case In(field, values) =>
      Json.obj(field -> Json.obj((DIn, Json.fromValues(values.map(toJson)))))
    case Nin(field, values) =>
      Json.obj(field -> Json.obj((DNin, Json.fromValues(values.map(toJson)))))
    case Exists(field, b) => Json.obj(field -> Json.obj((DExists, Json.fromBoolean(b))))
    case Or(items)        => Json.obj((DOr, Json.fromValues(items.map(toJson))))
    case And(items)       => Json.obj((DAnd, Json.fromValues(items.map(toJson))))
    case Not(item)        => Json.obj((DNot, toJson(item)))
  }

  /**
   * A number that fits a Long becomes IntValue, so 3.0 reads as IntValue(3) and 3.5 as
   * FloatValue(3.5).
   */
  def fromJson(json: Json): Either[String, LogicItem] = json.fold(
      Right(NullValue),
    b => Right(BooleanValue(b)),
    n => n.toLong.map(l => Right(IntValue(l))).getOrElse(Right(FloatValue(n.toDouble))),
    s => if (s.startsWith("$")) Right(FieldValue(s.substring(1)))
    else Right(TextValue(s)),
    _ => Left("Arrays are not supported as a LogicItem"),
    fromJsonObject
  )

  def fromJsonToValue(json: Json): Either[String, Value] = {
    // A leading "$" marks a reference to another field rather than literal text
    def stringToFieldOrText(str: String): Either[String, Value] =
      if (str.startsWith("$")) Right(FieldValue(str.substring(1)))
      else Right(TextValue(str))

    // Only JSON strings are accepted here, so a number or boolean operand gives a Left.
    json.asString
      .map(stringToFieldOrText)
      .getOrElse(Left(s"Value expected, got ${json.noSpaces}"))
  }

  def fromJsonToValues(json: Json): Either[String, List[Value]] =
      // Requires an array; each element must then pass fromJsonToValue.
      json.asArray.map(as => fromJsonToValues(as.toList))
      .getOrElse(Left(s"Value expected, got ${json.noSpaces}"))

  /**
   * Converts elements in order and stops at the first element that fails.
   */
  def fromJsonToValues(vs: List[Json]): Either[String, List[Value]] = vs match {
    case Nil => Right(Nil)
    case head :: tail => for {
      v <- fromJsonToValue(head)
      rest <- fromJsonToValues(tail)
    } yield v :: rest
  }

  /**
   * $and is checked before $or, and when either key is present the other keys of the object are
   * not read.
   */
  def fromJsonObject(obj: JsonObject): Either[String, LogicItem] =
    obj(DAnd).map(fromAnd).getOrElse {
      obj(DOr).map(fromOr).getOrElse {
        fromFields(obj)
      }
    }

  /**
   * Keeps the input order; the first element that fails to parse becomes the result.
   */
  def buildArray(arr: List[Json]): Either[String, List[LogicItem]] = arr match {
    case Nil => Right(Nil)
    case head :: tail => fromJson(head) match {
      case Right(json) => buildArray(tail).map(json :: _)
      case Left(err) => Left(err)
    }
  }

  /**
   * The operator object must hold exactly one entry, such as {"$gt": 5}; an empty object or
   * several entries give a Left.
   */
  def buildKeyValue(json: Json): Either[String, (String, Json)] =
    json.asObject.map(_.toList).map {
      case List() => Left("object expected with one field")
      case List(kv) => Right(kv)
      case other => Left(s"object expected with one field, got ${other.map(_._1)}")
    }.getOrElse(Left("object expected"))

  def fromKeyValue(field: String, key: String, value: Json): Either[String, LogicItem] = key match {
    case DEq    => fromJsonToValue(value).map(v => Eq(field, v))
    case DNe    => fromJsonToValue(value).map(v => Ne(field, v))
    case DGt    => fromJsonToValue(value).map(v => Gt(field, v))
    case DLt    => fromJsonToValue(value).map(v => Lt(field, v))
    case DGte   => fromJsonToValue(value).map(v => Gte(field, v))
    case DLte   => fromJsonToValue(value).map(v => Lte(field, v))
    case DIn    => fromJsonToValues(value).map(vs => In(field, vs))
    case DNin   => fromJsonToValues(value).map(vs => Nin(field, vs))
    case DExists => value.asBoolean.map(b => Right(Exists(field, b))).getOrElse(Left("Boolean expected for $exists"))
    // $not takes a whole nested item parsed by fromJson, not a single value.
    case DNot   => fromJson(value).map(Not)
    case any    => Left(s"Unknown operator $any")
  }

  def fromField(field: String, value: Json): Either[String, LogicItem] = for {
    keyValue <- buildKeyValue(value)
    item <- fromKeyValue(field, keyValue._1, keyValue._2)
  } yield item

  /**
   * A condition object may name only one field; with several, the error reports the first key.
   */
  def fromFields(obj: JsonObject): Either[String, LogicItem] = obj.toList match {
    case List() => Left("No fields found")
    case List(kv) => fromField(kv._1, kv._2)
    case other => Left(s"Unexpected field after ${other.head._1}")
  }

  def fromAnd(json: Json): Either[String, LogicItem] =
    json.asArray.map(arr => buildArray(arr.toList).map(And)).getOrElse(Left("$and expects an array"))

  def fromOr(json: Json): Either[String, LogicItem] =
    json.asArray.map(arr => buildArray(arr.toList).map(Or)).getOrElse(Left("$or expects an array"))

}
