/*
 * Holds a form record, with items and rules kept as raw circe Json.
 */
package ambience
package form

import io.circe.Json

final case class FormFile(_id: String = "", name: String = "", owner: String = "",
                          nextIndex: Int = 0, items: List[Json] = Nil, rules: List[Json] = Nil)
