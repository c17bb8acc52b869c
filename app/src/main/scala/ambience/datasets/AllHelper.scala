/*
 * Builds the MongoDB aggregation pipeline for one dataset and user, then passes it through
 * PipelinePreprocessor with a user-aware lookup.
 */
package ambience.datasets

import ambience.module.UserDB
import com.alvator.mongodb.BsonUtils
import io.circe._
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.model.Aggregates

import scala.collection.mutable.ListBuffer

object AllHelper {

  def buildPipeline(
    user: UserDB.User, ds: Dataset, userFilters: List[BsonDocument], params: JsonParams
  ): List[BsonDocument] = {
    val pipeline = new ListBuffer[BsonDocument]()

    pipeline ++= userFilters

    // Wrapping the filters in a List makes this stage conditional: one $match is added only when
    // the dataset has filters.
    List(ds.filters).filter(_.nonEmpty).foreach {
      dsFilters => pipeline += BsonUtils.toDocument(Aggregates.`match`(FilterManager.buildFilter(dsFilters)))
    }

    pipeline ++= ds.aggregation.map(j => BsonDocument(j.noSpaces))

    pipeline ++= RowSecurity(user, ds)

    pipeline ++= PipelineSubstitution.paramDefinitions(params.json)

    ExcludeHiddenFields.from(ds).foreach { d => pipeline += d }

    // Stages run in this order: user filters, dataset match, stored aggregation, row security,
    // parameter definitions, then hidden-field exclusion.
    PipelinePreprocessor.bson(pipeline.toList, lookup(user))
  }

  def lookup(user: UserDB.User): PipelinePreprocessor.LookupFn =
    // orElse places UserLookup ahead of the configured lookup.
    UserLookup(user) orElse PipelinePreprocessor.ConfiguredLookup

}
