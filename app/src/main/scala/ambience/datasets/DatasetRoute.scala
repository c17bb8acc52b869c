/*
 * Serves the datasets held by a DatasetManager through the audited document routes, which need
 * "mod-datasets", and adds a download route. Downloading looks up one stored document by its
 * ObjectId and sends it back as a JSON file attachment.
 */
package ambience.datasets

import ambience.framework.AuditedDocumentRoute2
import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity.{Handler, NotFoundResponse, NotFoundResponseT}
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute}
import monix.eval.Task
import org.mongodb.scala.bson.BsonObjectId
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

import scala.util.{Failure, Success, Try}

class DatasetRoute(datasetManager: DatasetManager)
  extends AuditedDocumentRoute2(datasetManager,"mod-datasets") {

  override def routes(user: User): List[GravityRoute] =
    // The download route is put at the head of the list, before the inherited routes.
    GravityRoute.pathPrefix("download", download(user)) :: super.routes(user)

  override def getData(user: User)(request: GravityRequest): Task[GravityResponse] =
    datasetManager.get(user).map(GravityResponse.json)

  def download(user: User): Handler = GravityHelper.seg1 { dsId => _ => {

    // An id that is not valid ObjectId text throws here, and it is answered as not found rather
    // than failing the task.
    Try(BsonObjectId(dsId.value)) match {
      case Success(id) =>
        datasetManager.cltn.findO(Filters.eq("_id", id)).firstOptionL map {
          case Some(doc: Document) =>
            // For example, a document named "sales" downloads as "sales.dataset.json"; one with no
            // string name downloads as "Dataset.dataset.json".
            val filename = doc.get[org.bson.BsonString]("name").map(_.getValue).getOrElse("Dataset") + ".dataset.json"
            val header = ContentDisposition.attachment(filename)
            GravityResponse.json(doc.toJson()).withHeader(header)
          case None => NotFoundResponse
        }
      case Failure(_) => NotFoundResponseT
    }
  }}

}
