/*
 * Enriches each ETL record with name and category taken from UploadDownloadFile documents the
 * current user may access, emitting one copy of the record per such document.
 */
package ambience.ud.etl.upload

import ambience.etl._
import Builder._
import ambience.framework._
import com.alvator.arch._
import com.alvator.mongodb._
import monix.reactive._
import org.mongodb.scala.bson.BsonString

object UploadNames extends Builder with LoggingHelper2 {
  def build(cxt: Context, step: ETLStep) : Either[BuildError, BsonFlow] = Right(run(cxt)(_))

  lazy val mongoDB = Elixir.get[MongoDB]
  lazy val cltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("UploadDownloadFile"))

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    for {
      userFilter <- Observable.fromTask(URFilter2.getAccessFilter(cxt.user))
      doc <- from
      // The collection query is rerun for every incoming record with the same user filter each
      // time, and documents lacking either field yield no output.
      result <- cltn.findO(userFilter).flatMap(getNameCatO).map {
        case (name, cat) => doc.updated("name" -> BsonString(name), "category" -> BsonString(cat))
      }
    } yield result
  }

  def getNameCatO(doc: ETLRecord): Observable[(String, String)] = Observable.fromIterable{
    getNameCat(doc)
  }
  /**
   * Returns None unless both name and category are read as strings.
   */
  def getNameCat(doc: ETLRecord): Option[(String, String)] = {
    for {
      name <- doc.get[BsonString]("name").map(_.getValue)
      cat <- doc.get[BsonString]("category").map(_.getValue)
    } yield {
      (name, cat)
    }
  }

  val stepType = ETLStepType("upload.UploadNames")

}
