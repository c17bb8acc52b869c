/*
 * Keeps a per-dataset version tag in the etag field of the datasets collection. Each query joins
 * the user's access filter to a name or _id match, so datasets outside that filter are neither
 * changed nor read. The bump methods set the tag to the current UTC instant in ISO form and return
 * it, delete unsets it, and the getters return the stored text.
 */
package ambience.datasets

import java.time.ZoneOffset.UTC
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter.ISO_INSTANT

import ambience.api.Datasets.Name
import ambience.module.UserDB.User
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonObjectId, BsonString}
import org.mongodb.scala.model.{Filters, Projections, Updates}

class ETagManager(module: DatasetsModule) {
  lazy val cltn: RichMongoCollection = module.datasetManager.cltn

  def bumpETag(user: User, datasetName: Name): Task[String] = {
    // The returned tag is computed here, not read back, so it is returned even when no document
    // matched the filter.
    val etag    = ZonedDateTime.now(UTC).format(ISO_INSTANT)
    val now       = BsonString(etag)
    val filters   = Filters.eq("name", datasetName.value) :: DatasetAccessFilter.getAccessFilter(user)
    cltn.updateOneT(Filters.and(filters: _*), Updates.set("etag", now)).map(_ => etag)
  }
  def bumpETagById(user: User, dsId: String): Task[String] = {
    val etag    = ZonedDateTime.now(UTC).format(ISO_INSTANT)
    val now       = BsonString(etag)
    // A dsId that is not a valid ObjectId hex string throws while this filter is built, before any
    // Task exists.
    val filters   = Filters.eq("_id", BsonObjectId(dsId)) :: DatasetAccessFilter.getAccessFilter(user)
    cltn.updateOneT(Filters.and(filters: _*), Updates.set("etag", now)).map(_ => etag)
  }
  def deleteETagById(user: User, dsId: String): Task[Boolean] = {
    val filters   = Filters.eq("_id", BsonObjectId(dsId)) :: DatasetAccessFilter.getAccessFilter(user)
    // This is true whenever a document matched, even if it held no etag to remove.
    cltn.updateOneT(Filters.and(filters: _*), Updates.unset("etag")).map(_.getMatchedCount > 0)
  }
  def getETagById(user: User, dsId: String): Task[String] = {
    // The projection keeps only etag (plus _id), so the rest of the dataset document is not
    // fetched.
    val projections  = FindOptions.projections(Projections.include("etag"))
    val filters   = Filters.eq("_id", BsonObjectId(dsId)) :: DatasetAccessFilter.getAccessFilter(user)
    // An empty string covers both an unreachable dataset and one that has no etag yet.
    for (optDoc <- cltn.findO(Filters.and(filters: _*), projections).firstOptionL) yield {
      (for {
        doc <- optDoc
        bv  <- doc.get[BsonString]("etag")
      } yield {
        bv.getValue
      }).getOrElse("")
    }
  }

  def getETagByName(user: User, datasetName: String): Task[String] = {
    val projections  = FindOptions.projections(Projections.include("etag"))
    val filters   = Filters.eq("name", datasetName) :: DatasetAccessFilter.getAccessFilter(user)
    for (optDoc <- cltn.findO(Filters.and(filters: _*), projections).firstOptionL) yield {
      (for {
        doc <- optDoc
        bv  <- doc.get[BsonString]("etag")
      } yield {
        bv.getValue
      }).getOrElse("")
    }
  }

}
