/*
 * Models a boolean rule tree of and, or and not nodes over leaf decisions, and converts it to and
 * from JSON with circe. Encoding and decoding both recurse through the tree. A "logicType" string
 * tag picks the node case, and the tag values match each case class's logicType field.
 */
package ambience.businessrules.model

import io.circe.{Decoder, DecodingFailure, Encoder, HCursor, Json}

sealed trait Logic {
  def logicType: String
}

object Logic {
  implicit val encoder: Encoder[Logic] = doEncode
  implicit val decoder: Decoder[Logic] = doDecode

  def doEncode(a: Logic): Json = a match {
    case a: AndLogic => Json.obj(
      "logicType" -> Json.fromString("and"),
      "items" -> Json.fromValues(a.items.map(doEncode))
    )

    case a: OrLogic => Json.obj(
      "logicType" -> Json.fromString("or"),
      "items" -> Json.fromValues(a.items.map(doEncode))
    )
    // A NotLogic with no item encodes "item" as JSON null, which the decoder reads back as None.
    case n: NotLogic => n.item match {
      case None => Json.obj(
        "logicType" -> Json.fromString("not"),
        "item" -> Json.Null
      )
      case Some(value) => Json.obj(
        "logicType" -> Json.fromString("not"),
        "item" -> doEncode(value)
      )
    }
    case d: Decision => Json.obj(
      "logicType" -> Json.fromString("leaf"),
      "path" -> Json.fromString(d.path),
      "operation" -> Json.fromString(d.operation),
      "value" -> Json.fromString(d.value)
    )
  }

  def doDecode(c: HCursor): Decoder.Result[Logic] = {
    c.downField("logicType").as[String].flatMap {
      // Child items decode through the implicit decoder, so each child recursively calls doDecode.
      case "or" => c.downField("items").as[List[Logic]].map(r => OrLogic(r))
      case "and" => c.downField("items").as[List[Logic]].map(r => AndLogic(r))
      case "not" => c.downField("item").as[Option[Logic]].map(r => NotLogic(r))
      // The for-comprehension stops at the first missing or non-string field and returns that
      // failure.
      case "leaf" => for {
          path <- c.downField("path").as[String]
          operation <- c.downField("operation").as[String]
          value <- c.downField("value").as[String]
        } yield Decision(path,operation,value)
      // An unrecognised tag, such as "xor", fails with the cursor history.
      case other => Left(DecodingFailure(s"Unknown logicType: $other", c.history))
    }
  }

}

final case class AndLogic(items: List[Logic]) extends Logic {val logicType = "and"}

final case class OrLogic(items: List[Logic]) extends Logic {val logicType = "or"}

final case class NotLogic(item: Option[Logic]) extends Logic {val logicType = "not"}

final case class Decision(path: String, operation: String, value: String) extends Logic {val logicType = "leaf"}
