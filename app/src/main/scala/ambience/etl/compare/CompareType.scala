/*
 * Adds a boolean flag to each ETL record telling whether a named field holds a BSON value of a
 * chosen type. The step's JSON decodes into Info, and build turns it into a stream transform
 * through run, which picks one predicate from tester up front and applies it to every record.
 * buildPanel and savePanel edit the same Info as a form and write it back into the step's JSON.
 */
package ambience.etl.compare

import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.etl._

import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.mongodb.BsonETL
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonValue}

object CompareType extends PanelBuilder {

  /**
   * The defaults fill the panel when stored JSON fails to decode, so an unreadable step is shown
   * as checking an empty field for String into "result".
   */
  final case class Info(
    field:    String = "",
    expectedType: String = "String",
    resultField: String   = "result")

  val stepType   = ETLStepType("compare.CompareType")

  def typeChoice(s: String) =
    SelectChoice(s, Json.fromString(s))

  /**
   * Each label must match a case in tester exactly, or that choice would always test false.
   */
  val TypeChoices = 
    List("Array", "Binary", "Boolean", "Decimal", "Document", "Double", 
      "Int32", "Int64", "Null", "Number", "ObjectId", "String", "Date-Time").map(typeChoice(_))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step), while success gives run(info) as
    // the flow.
    step.json.as[Info].bimap(error(step), run)

  def run(info: Info)(from: Observable[ETLRecord]) =
    // An empty resultField makes the step a pass-through that leaves every record unchanged.
    if (info.resultField.nonEmpty) {
      val test: BsonValue => Boolean = tester(info)
      from.map{ doc =>
        val isCorrectType = BsonETL.get(doc, info.field) match {
          case Some(bv) => test(bv)
          case None => false  // a missing field matches no type
        }
        BsonETL.put(doc, info.resultField, BsonBoolean(isCorrectType))
      }
    } else from

  def tester(info: Info):  BsonValue => Boolean = { 
    info.expectedType match {
      case "Array"    => (v: BsonValue) => v.isArray
      case "Binary"   => (v: BsonValue) => v.isBinary
      case "Boolean"  => (v: BsonValue) => v.isBoolean
      case "Decimal"  => (v: BsonValue) => v.isDecimal128
      case "Double"   => (v: BsonValue) => v.isDouble
      case "Document" => (v: BsonValue) => v.isDocument
      case "Int32"    => (v: BsonValue) => v.isInt32
      case "Int64"    => (v: BsonValue) => v.isInt64
      case "Null"     => (v: BsonValue) => v.isNull
      case "Number"   => (v: BsonValue) => v.isNumber
      case "ObjectId" => (v: BsonValue) => v.isObjectId
      case "String"   => (v: BsonValue) => v.isString
      case "Date-Time"=> (v: BsonValue) => v.isDateTime
      // Any unknown type name tests false, so every record gets false.
      case _          => (v: BsonValue) => false
    }
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val value = PanelItem.select("expectedType", "Type", Json.fromString(info.expectedType), TypeChoices)
    val resultField = PanelItem.text("resultField", "Result Field", info.resultField)
    Task(Panel(List(field, value, resultField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results.as[Info].bimap(
        err  => err.message
      , info => {
          // The step's JSON is replaced whole, so only Info's three fields are kept.
          val json = info.asJson
          step.copy(json = json)
        }
    ))
}
