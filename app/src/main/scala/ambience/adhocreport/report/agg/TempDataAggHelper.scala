/*
 * Builds the MongoDB pipeline stages for sorting temporary report data. It passes a "sortLevel"
 * key with value 1 to buildSortAgg ahead of the request's own sort settings.
 */
package ambience.adhocreport.report.agg

import ambience.adhocreport.Model.ReportRequest
import ambience.adhocreport.report.agg.AggUtil.buildSortAgg
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.conversions.Bson

object TempDataAggHelper extends LoggingHelper2 {

  val maxLimit = 10000

  def build(request: ReportRequest): List[Bson] = {

    val prepend = List("sortLevel" -> Json.fromInt(1))
    val agg = buildSortAgg(request, prepend)
    // Each circe stage is rendered as compact JSON text and parsed into a BsonDocument for the
    // driver.
    agg.map { j =>
      BsonDocument(j.noSpaces)
    }
  }

}
