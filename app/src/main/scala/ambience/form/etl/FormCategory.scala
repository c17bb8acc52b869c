/*
 * Groups the form-related ETL step builders into one category that lists their step types under
 * Category.form and registers each of them, plus the form-etl translations, with the step
 * registry. It also loads id/name pairs for the forms and workflows a user can access, combining
 * the user's access filter with a check that name exists.
 */
package ambience.form.etl

import ambience.etl.Builder
import ambience.etl.ETLNodeCategory
import ambience.etl.ETLStepCategory
import ambience.etl.StepBuilderRegistry
import ambience.form.MongoHelper
import ambience.framework.URFilter2
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.FindOptions
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Projections

object FormCategory extends ETLNodeCategory {

  /**
   * Fetches only _id and name, the two fields toIdName reads.
   */
  val loadOptions =
    FindOptions.projections(Projections.include("_id", "name"))

  private lazy val all: List[Builder with LoggingHelper2] = List(
    AddAlert,
    Download,
    ExtractFormLabels,
    NewFormInstance,
    NewFormInstanceField,
    SetElxRedirect,
    Upload
  )

  override def definition: ETLStepCategory =
    ETLStepCategory("Category.form", all.map(_.stepType))

  /**
   * Each builder is registered in list order, and the translation bundle is added after them.
   */
  override def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("form-etl")
  }

  /**
   * The access filter is resolved first, and the query's results are gathered into a list in
   * stream order.
   */
  def loadForms(user: User): Task[List[IdName]] =
    URFilter2.getAccessFilter(user).flatMap { filter =>
      MongoHelper.formsCltn
        .findO(Filters.and(filter, Filters.exists("name")), loadOptions)
        .flatMap(toIdName)
        .toListL
    }

  /**
   * Runs the same query as loadForms against the workflows collection.
   */
  def loadWorkflows(user: User): Task[List[IdName]] =
    URFilter2.getAccessFilter(user).flatMap { filter =>
      MongoHelper.workflowsCltn
        .findO(Filters.and(filter, Filters.exists("name")), loadOptions)
        .flatMap(toIdName)
        .toListL
    }

  // Emits nothing when either "_id" or "name" is missing or not a string
  def toIdName(doc: Document): Observable[IdName] = {
    val opt = for {
      id   <- doc.get[BsonString]("_id").map(_.getValue)
      name <- doc.get[BsonString]("name").map(_.getValue)
    } yield IdName(id, name)

    // An Option is iterable, so this emits zero or one element.
    Observable.fromIterable(opt)
  }

  final case class IdName(id: String, name: String)
}
