/*
 * An ETL step that, for each record, reads a form reference from a configured field and loads the
 * matching enabled form from the forms collection, limited by the user's access filter. It then
 * writes that form's item id/label pairs into the record as "formLabels". build decodes the step's
 * JSON into Info and hands back run as the flow, while buildPanel and savePanel edit Info's
 * formField through a single text panel item. When the field is missing or no form matches, an
 * error is logged and an empty array is written.
 */
package ambience
package form.etl

import bson.BsonETL
import etl._, Builder._
import etl.serverui.{PanelBuilder, PanelItem}
import form.MongoHelper
import framework.URFilter2
import panel.Panel

import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import io.circe._, generic.auto._, syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import scala.jdk.CollectionConverters._

import Panel.SelectChoice
import com.alvator.arch.LogMessage.Error

object ExtractFormLabels extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("form.ExtractFormLabels")

  /**
   * A JSON decode failure becomes a BuildError here, so run only ever receives a decoded Info.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info] match {
      case Left (err)  => Left (error(step, err))
      case Right(info) => Right(run(cxt)(info)(_))
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to Info(), so the panel opens with an empty field instead
    // of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val form = PanelItem.text("formField", "Form Field", info.formField)
    Task(Panel(List(form)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].
        leftMap(_.message).
        map(info => step.copy(json = info.asJson))
    }

  /**
   * Yields one choice only when both _id and name are BSON strings; e.g. {_id: "a", name: "B"}
   * gives label "B" with JSON string value "a".
   */
  def toSelectChoice(doc: Document): Observable[SelectChoice] = {
    val opt =
      for {
        value <- doc.get[BsonString]("_id").map(s => Json.fromString(s.getValue))
        label <- doc.get[BsonString]("name").map(_.getValue)
      } yield SelectChoice(label, value)

    Observable.fromIterable(opt)
  }

  /////////////////////////////////////////////////////////////////////////////

  final case class Info(formField: String = "")

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from mapEval { doc =>
      val tItems =
        BsonETL.get(doc, info.formField) match {
          // Only a string value is accepted; an absent or non-string value goes to the
          // missing-field branch.
          case Some(form: BsonString) =>
            loadForm(cxt, form) flatMap {
              case Some(form) => Task(extractFormLabels(form))
              case _          => cxt.logT(Error(s"Form ${form.getValue} not found")).as(Nil)
            }

          case _ => cxt.logT(Error(s"Missing form field string ${info.formField}")).as(Nil)
        }

      tItems.map { items =>
        val array = BsonArray.fromIterable(items.map(item => BsonDocument("id" -> item.id, "label" -> item.label)))
        doc.updated("formLabels" -> array)
      }
    }

  final case class IdLabel(id: BsonString, label: BsonString)

  def extractFormLabels(document: Document): List[IdLabel] = {
    // An absent "items" array yields Nil; entries that are not documents, or that lack a string id
    // or label, are dropped.
    val items = document.get[BsonArray]("items").map(bsonArray => bsonArray.getValues.asScala.toList) getOrElse Nil
    items.flatMap { item =>
      for {
        itemDoc <- if (item.isDocument) Some(Document(item.asDocument)) else None
        id      <- itemDoc.get[BsonString]("id")
        label   <- itemDoc.get[BsonString]("label")
      } yield IdLabel(id, label)
    }
  }

  def loadForm(cxt: Context, form: BsonString): Task[Option[Document]] =
    URFilter2.getAccessFilter(cxt.user) flatMap { baseFilter =>
      val idOrName =
        // A 36-character value split by dashes into groups of 8-4-4-4-12 is matched on _id;
        // anything else is matched on name.
        if (isValidUUID(form.getValue))
          Filters.eq("_id", form)
        else
          Filters.eq("name", form)

      // The access filter, the enabled flag and the id/name match must all hold; if several
      // documents match, only the first is returned.
      val filter = Filters.and(baseFilter, isEnabled, idOrName)
      formsDB.findOneO(filter).firstOptionL
    }

  def isValidUUID(s: String): Boolean =
    s.length == 36 && s.split('-').map(_.length).toList == List(8, 4, 4, 4, 12)

  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]
  lazy val formsDB = MongoHelper.formsCltn

  val isEnabled = Filters.eq("enabled", BsonBoolean(true))
}
