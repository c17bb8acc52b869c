/*
 * Handles a report's saved predefines. apply makes sure a report JSON has an array at
 * settings.predefines. The add, update and delete calls run as Monix Tasks against the AdHocReport
 * Mongo collection. Add and update go through PredefineUpdate.update and differ only in the
 * UpdateFn they pass, while delete goes to PredefineDelete.
 */
package ambience.adhocreport.manager.predefine

import com.alvator.arch.Elixir.get
import com.alvator.arch.LogMessage
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.JsonPath
import com.alvator.json.JsonLens.*
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.eval.Task
import org.bson.{BsonArray, BsonValue}
import scala.language.dynamics

object Predefine {
  type ResultT = Task[Either[LogMessage, Int]]
  /**
   * Receives the stored BSON and the request JSON, and returns the BSON to store.
   */
  type UpdateFn = (BsonValue, Json) => BsonValue

  final case class UpdatedBsonArr(
    updatedPredefines: BsonArray,
    deleteIdx        : Int
  )

  /**
   * Being lazy, neither the MongoDB lookup nor the collection handle is resolved until the first
   * database call.
   */
  lazy val mongoDB         : MongoDB         = get[MongoDB]
  lazy val adhocReportCltn : RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("AdHocReport"))

  def apply(json: Json): Json =
    // The JSON is returned untouched when settings.predefines is an array; otherwise a
    // JsonProcessor.Add puts an empty array named predefines under settings.
    root.settings.predefines.arr.getOption(json) match {
      case Some(_) => json
      case _       =>
        val path   = Some(JsonPath("settings"))
        val action = JsonProcessor.Add(path, "predefines", Json.arr())
        JsonProcessor.run(action)(json)
    }

  def addPredefine(
    reportId : String,
    json     : Json
  ): ResultT = updatePredefine(reportId, json, Util.add)

  def updatePredefine(
    reportId : String,
    json     : Json
  ): ResultT = updatePredefine(reportId, json, Util.update)

  def deletePredefine(
    reportId : String,
    predefine: Json
  ): ResultT = PredefineDelete.delete(reportId, predefine)

  /**
   * This is a three-argument overload of the public updatePredefine, so the public add and update
   * calls reach it by arity.
   */
  private def updatePredefine(
                               reportId : String,
                               predefine: Json,
                               updateFn : UpdateFn
                             ): ResultT = PredefineUpdate.update(reportId, predefine, updateFn)

}
