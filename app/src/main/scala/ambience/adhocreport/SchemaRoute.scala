/*
 * Serves a dataset's schema as JSON, minus hidden fields. The route passes the dataset value from
 * GravityHelper.seg1 to getSchema, which fetches the schema from the Datasets service via Elixir,
 * treats a schema with no fields as missing and filters the rest; the route then answers with
 * compact JSON, or logs a warning and returns a not-found response.
 */
package ambience.adhocreport

import ambience.api.Datasets
import ambience.gravity.GravityHelper
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.{Gravity, GravityResponse}
import com.alvator.coredata.Data.{Field, Schema}
import monix.eval.Task
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity.NotFoundResponse
import io.circe.syntax._

object SchemaRoute extends LoggingHelper2 {

  def route(user: User): Gravity.Handler = GravityHelper.seg1 { dataset => _ =>

    getSchema(user, dataset.value).map {
      case Some(schema) =>
        GravityResponse.json(schema.asJson.noSpaces)
      case None =>
        log.warn("Schema not found for dataset " + dataset.value)
        NotFoundResponse()
    }
  }

  def getSchema(user: User, dataset: String): Task[Option[Schema]] = {
    Elixir.get[Datasets]
      .getSchema(user, Datasets.Name(dataset))
      .map { schema =>
        // Emptiness is tested before filtering, so a schema whose fields are all hidden still
        // yields Some with an empty field list.
        if (schema.fields.nonEmpty) Some(filterSchema(schema))
        else None
      }
  }

  def filterSchema(in: Schema): Schema = {
    Schema(in.fields.filterNot(isHidden))
  }

  // The "_id" field is never treated as hidden
  private def isHidden(f: Field): Boolean = {
    if (f.name == "_id") false
    else f.properties.hidden.contains(true)
  }
}
