/*
 * Maps field names, renaming each "_id" to "originalId" and keeping others unchanged.
 */
package ambience.adhocreport

object Util:

  val OriginalId = "originalId"
  val Id = "_id"

  def handleId(fields: List[String]): List[String] =
    fields.map {
      case Util.Id => Util.OriginalId
      case other   => other
    }
