/*
 * Classifies CMS resources into three known kinds plus Unknown, converting between them, their
 * string tags and JSON.
 */
package ambience.cms

import ambience.cms.Lenses.Type
import io.circe.Json

sealed trait ResourceType
object ResourceType {
    case object JsCmsExternal extends ResourceType
    case object JsCmsStore    extends ResourceType
    case object CssCmsStore   extends ResourceType
    case object Unknown       extends ResourceType

    /**
     * Unknown maps to the empty string, which fromString turns back into Unknown.
     */
    def toString(t: ResourceType): String = t match {
        case JsCmsExternal   => "js-cms-external"
        case JsCmsStore      => "js-cms-store"
        case CssCmsStore     => "css-cms-store"
        case Unknown         => ""
    }
    /**
     * Matching is exact and case-sensitive, so "JS-CMS-STORE" yields Unknown.
     */
    def fromString(s: String): ResourceType = s match {
      case "js-cms-store"      => JsCmsStore
      case "css-cms-store"     => CssCmsStore
      case "js-cms-external"   => JsCmsExternal
      case _                   => Unknown
    }
    /**
     * A missing tag and an unrecognised one both give Unknown.
     */
    def getType(json: Json): ResourceType = Type.getOption(json)
      .map(ResourceType.fromString).getOrElse(ResourceType.Unknown)
}
