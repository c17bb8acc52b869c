/*
 * Checks an OCR string against the distinct values of one dataset field. run reads lookup settings
 * from the holder's validator JSON, optionally lowercases the text, and picks an exact or
 * substring test. getData gathers the field's unique values with one aggregation, and run returns
 * the first value that passes, or None when no validator is set.
 */
package ambience.ocr.validation

import ambience.api.Datasets
import ambience.api.Datasets.{Name, Parameters}
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonUtils
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

object DatasetLookupValidator extends LoggingHelper2 {

  lazy val dataset: Datasets = Elixir.get

  def run(user: User, holder: FieldValidationHolder, ocrString: String): Task[Option[String]] = {
    log.info("dataset validator run called")
    holder.validator.map { json =>
      val lh: DatasetLookupValidatorHolder = DatasetLookupValidatorHolder(json)
      val ciFn: String => String = caseInsensitive(lh.caseInsensitive)
      val ocrStr = ciFn(ocrString)
      log.info("case insensitive:" + lh.caseInsensitive + ", ocr value used=" + ocrStr)

      // bind parameter
      val fn: String => Boolean = if ("matches" == lh.mode) matches(ocrStr) else contains(ocrStr)
      getData(user, lh.dataset, lh.field).map { list =>
        log.debug("values to match against=" + list.mkString("[", ",", "]"))
        // Dataset values go through the same lowercasing as the OCR text, so both sides compare
        // alike.
        list.map(ciFn).find(fn(_))
      }

    }.getOrElse(Task.now(None))
  }

  def getData(user: User, datasetId: String, field: String): Task[List[String]] = {
    // Grouping on a null _id merges every document into one, and $addToSet collects each distinct
    // value of the field path.
    val agg = Json.obj(
       "$group" ->
          Json.obj(
            "_id" -> Json.Null,
            "uniqueValues" -> Json.obj ( "$addToSet" -> Json.fromString ("$" + field))
            )
        )

    dataset.buildAggregate(user, Name(datasetId), Parameters(Json.obj()), agg :: Nil).firstOptionL.map {
       case Some(doc: Document) =>
         doc.get[org.bson.BsonArray]("uniqueValues")
          .map( _.getValues.asScala.toList.map(BsonUtils.asString)).getOrElse(Nil)
      // With no result document, or no uniqueValues array, the list is empty and run yields None.
      case None => Nil
    }
  }

  def caseInsensitive(yesNo: Boolean)(value: String): String = if (yesNo)  value.toLowerCase else value

  def contains(ocrStr: String)(v: String): Boolean = ocrStr.contains(v)

  def matches(ocrStr: String)(v: String): Boolean = ocrStr == v

}
