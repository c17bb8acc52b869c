/*
 * Flat record of part identifiers and a name; every field has a default, so any may be omitted.
 */
package ambience
package task

import java.lang.String

final case class PartIdName(
    _id: String = "",
    containerId: String = "",
    parentId: String = "",
    dependsOnId: String = "",
    name: String = ""
)
