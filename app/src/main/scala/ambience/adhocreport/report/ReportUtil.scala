/*
 * Flattens any JSON value to text; null becomes empty, arrays comma-joined.
 */
package ambience
package adhocreport
package report

import io.circe._

object ReportUtil {
  def extractString(json: Json) =
    json.fold("", _.toString, _.toDouble.toString, identity, _.map(_.noSpaces).mkString(","), _.toList.mkString(","))
}
