/*
 * Gives record-editor code a named dataset document, looked up through editor.DatasetIntegration,
 * and a named database wrapped as RichMongoDatabase, both built on the abstract mongoDB client.
 */
package ambience
package recordeditor

import com.alvator.mongodb.{MongoDB, RichMongoDatabase}
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

trait RecordEditorTrait {

  def mongoDB: MongoDB

  def getDataset(datasetName: String): Task[Option[Document]] = {
    import editor.DatasetIntegration.dataset
    dataset(datasetName)
  }

  def getDatabase(name: String): RichMongoDatabase =
    new RichMongoDatabase(mongoDB.mongoClient.getDatabase(name))

}
