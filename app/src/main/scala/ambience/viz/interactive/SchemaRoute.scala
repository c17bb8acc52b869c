/*
 * Serves a dataset's schema as compact JSON, looked up for the given user through the Datasets
 * service taken from the container.
 */
package ambience.viz.interactive

import ambience.api.Datasets
import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.NotFoundResponse
import com.alvator.gravity.{Gravity, GravityResponse}
import io.circe.syntax._

object SchemaRoute extends LoggingHelper2 {

  /**
   * GET schema/<dataset>: the dataset's schema as JSON; a dataset without fields answers Not Found.
   */
  def getSchemaSeg(user: User): Gravity.Handler = GravityHelper.seg1 { dataset => _ =>
    Elixir.get[Datasets].getSchema(user, Datasets.Name(dataset.value)).map { schema =>
      // A schema with no fields counts as missing, so an empty schema gives a warning and a 404
      // rather than an empty document.
      if (schema.fields.nonEmpty) GravityResponse.json(schema.asJson.noSpaces)
      else {
        log.warn("Schema not found for dataset " + dataset.value)
        NotFoundResponse()
      }
    }
  }
}
