/*
 * Exposes a circe Json document as a LogicWrapper by looking up named fields and turning scalar
 * JSON into LogicEngine values.
 */
package ambience.businessrules.runtime

import ambience.businessrules.JsonETL
import ambience.businessrules.runtime.LogicEngine._
import io.circe.Json

final case class JsonLogicWrapper(json: Json) extends LogicWrapper {

  override def field(name: String): Option[Value] =
    JsonETL.get(json, name).flatMap { json =>
      json.fold(
        Some(NullValue),
        b => Some(BooleanValue(b)),
        num =>
          Some(
            num.toLong
              .map { l => LongValue(l) }
              .getOrElse(DoubleValue(num.toDouble))
          ),
        str => Some(StringValue(str)),
        _ => None, // arrays have no Value
        _ => None // objects have no Value
      )
    }

}
