/*
 * Content-file record; every field has a default, so CMSFile() builds an all-empty instance.
 */
package ambience.cms

import io.circe.Json

final case class CMSFile(
    _id: String = "",
    name: String = "",
    contentVersion: Int = 0,
    owner: String = "",
    nextIndex: Int = 0,
    csp: String = "",
    group: Option[String] = None,
    template: Option[String] = None,
    items: List[Json] = Nil
)
