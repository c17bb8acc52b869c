/*
 * Groups the validation step builders into one ETL category and lets steps record problems by
 * appending messages to a record's validationIssues array. register adds every builder in all to
 * StepBuilderRegistry together with the etl-validation translations.
 */
package ambience.etl.validation

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{ETLNodeCategory, ETLRecord, ETLStepCategory, StepBuilderRegistry}
import java.util.{Locale, ResourceBundle}

import com.alvator.arch.LoggingHelper2
import org.bson.BsonArray
import org.mongodb.scala.bson.BsonString

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object ValidationCategory extends ETLNodeCategory with LoggingHelper2 {

    /**
     * Lazy, so the builder objects are first touched on use; this order is also the order of step
     * types in definition.
     */
    lazy val all: List[PanelBuilder] =
        List(AddValidationIssue, BooleanValue, DateRange, DoubleRange, IntegerRange, IntegerValues, IsNumber, IsType,
            IsValid, ISODateRange, JsonSchemaValidation, MandatoryFields, MongoDBContainsValue, MongoDBLookupValues,
            StringLengthRange, StringRegExp, StringValues
        )

    lazy val definition: ETLStepCategory = ETLStepCategory("Category.validation", all.map(p => p.stepType))

    def register(): Unit = {
        all.foreach(StepBuilderRegistry.register)
        StepBuilderRegistry.addI18N("etl-validation")
    }

    def invalid(doc: ETLRecord, message: String): ETLRecord = {
        // Reuses the record's existing issue array when present, else starts an empty one; one
        // prior issue plus this message gives a two-element array stored back under
        // validationIssues.
        val array = doc.get[BsonArray]("validationIssues").getOrElse(new BsonArray())
        array.add(new BsonString(message))
        doc.updated("validationIssues", array)
    }

    def invalid(doc: ETLRecord, messages: Seq[String]): ETLRecord = {
        val array = doc.get[BsonArray]("validationIssues").getOrElse(new BsonArray())
        // Same as the single-message form; an empty Seq still writes the array, possibly new and
        // empty, into the record.
        array.addAll(messages.map(BsonString(_)).asJava)
        doc.updated("validationIssues", array)
    }

    // Bundle for the record's form language; None when no language is set or the bundle can't be loaded
    def getResourceBundle(doc: ETLRecord): Option[ResourceBundle] =
        BsonETL.get(doc, "elxForm.i18nLanguage") match {
            case Some(s: BsonString) ⇒
                Try(ResourceBundle.getBundle("i18n/etl-validation", Locale.forLanguageTag(s.getValue))) match {
                    case Success(value) => Some(value)
                    case Failure(_) => None
                }
            case _ => None
        }
}
