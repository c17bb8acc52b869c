/*
 * Builds a two-stage MongoDB aggregation pipeline as circe JSON and turns each stage into Bson by
 * parsing its compact text. The project stage computes a diff field from the server's current time
 * and the created field, and the match stage keeps documents whose diff exceeds a threshold in
 * milliseconds.
 */
package ambience.messages.db

import com.alvator.mongodb.BsonUtils
import io.circe.Json
import com.alvator.arch.LoggingHelper2
import org.bson.conversions.Bson

object AggregationBuilder extends LoggingHelper2 {
  // Pipeline selecting documents whose age (now - created) exceeds the given number of minutes
  def build(minutes: Int) : List[Bson] = {
    // The order matters because $match reads diff, which exists only after $project has computed
    // it.
    List(buildProject(),
      buildMatch(minutes)
    ).map(json => BsonUtils.fromJson(json.noSpaces))
  }

  private def buildProject() : Json = Json.obj(
    "$project" -> Json.obj(
      "diff" -> buildDiff(),
      "attachments" -> Json.fromInt(1),
      "forwardedAttachments" -> Json.fromInt(1),
      "store" -> Json.fromInt(1)
    )
  )

  private def buildDiff(): Json =  Json.obj(
    "$subtract" -> Json.fromValues(
      List(Json.fromString("$$NOW"),
        Json.fromString("$created")
      )
    )
  )

  private def buildMatch(minutes :Int): Json = Json.obj(
    "$match" -> Json.obj(
      "$expr" -> buildExp(minutes)
    )
  )

  /**
   * Multiplying by a Long avoids Int overflow; for example, 30 minutes becomes 1800000
   * milliseconds.
   */
  private def buildExp(minutes :Int): Json = Json.obj(
    "$gt"-> Json.fromValues(
      List(Json.fromString("$diff"),
        Json.fromLong(minutes * 60000L)
      )
    )
  )
}
