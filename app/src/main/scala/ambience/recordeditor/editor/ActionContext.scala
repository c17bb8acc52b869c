/*
 * Builds the context for record editor actions: the user, their record editor loaded under a
 * rights filter, and the Mongo collection behind its dataset. apply chains both steps through
 * EitherT, so the first failure's message is returned and later steps are skipped.
 */
package ambience.recordeditor.editor

import ambience.framework.URFilter2
import ambience.module.UserDB.User
import ambience.recordeditor.migration.Migration.handlePreviousJson
import ambience.recordeditor.Model.RecordEditor
import ambience.recordeditor.editor.REUtil.recordEditorCltn
import cats.data.EitherT
import com.alvator.mongodb.RichMongoCollection
import io.circe.{parser, Json}
import io.circe.syntax.EncoderOps
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters.and

final case class ActionContext(user: User, recordEditor: RecordEditor, cltn: RichMongoCollection)

object ActionContext {

  val RecordEditorStructureJson: Json = RecordEditor().asJson

  def apply(user: User, recordEditorId: String): Task[Either[String, ActionContext]] = {
    val et = for {
      recordEditor <- EitherT(loadOrMsg(user, recordEditorId))
      // Runs only once the editor has loaded, looking the collection up by its dataset name.
      cltn         <- EitherT(DatasetIntegration.getCollectionByDatasetName(recordEditor.dataset.name))
    } yield ActionContext(user, recordEditor, cltn)

    et.value
  }

  private def load(user: User, id: String): Task[Option[RecordEditor]] =
    loadDocument(user, id).map(_.flatMap(docToRecordEditor))

  private def loadOrMsg(user: User, id: String): Task[Either[String, RecordEditor]] =
    load(user, id).map(_.toRight(s"Can't load Record Editor $id"))

  private def docToRecordEditor(doc: Document): Option[RecordEditor] = for {
      inJson <- parser.parse(doc.toJson()).toOption
      // Stored JSON goes through handlePreviousJson before decoding; a parse or decode failure
      // collapses to None.
      json   =  handlePreviousJson(inJson)
      re     <- json.as[RecordEditor].toOption
    } yield re

  /** Filtered by User Rights */
  private def loadDocument(user: User, id: String): Task[Option[Document]] = for {
    urFilter <- URFilter2.getAccessFilter(user)
    // Combining the rights filter with the id match makes an inaccessible editor look the same as
    // a missing one.
    filters  =  and(urFilter, Filters.eq("_id", BsonString(id)))
    recordO  <- recordEditorCltn.findOneO(filters).firstOptionL
  } yield recordO

}
