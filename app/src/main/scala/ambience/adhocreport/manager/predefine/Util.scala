/*
 * Helpers that fetch a report from the adhoc report collection and edit its predefines array.
 * `add` mutates the given array in place, while `update` builds a new array with entries replaced
 * by name. `bsonToArray` and `bsonToArray2` let both treat a non-array value as empty.
 */
package ambience.adhocreport.manager.predefine

import cats.data.EitherT
import com.alvator.arch.LogMessage.Error
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import com.alvator.json.JsonLens._
import com.alvator.mongodb.{BsonETL, JsonTransformer}
import io.circe.Json
import monix.eval.Task
import monocle.Optional
import org.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonValue}

object Util {

  /**
   * Takes the first document matching the filter; if none match, the result is a `Left` carrying
   * the report id.
   */
  def getDocT(filter: Bson, reportId: String): EitherT[Task, Error, Document] =
    EitherT[Task, Error, Document] {
      Predefine.adhocReportCltn
        .findO(filter)
        .firstOptionL
        .map {
          case Some(doc) => Right(doc)
          case None      => Left(Error("Adhoc Report does not exists. Id:" + reportId))
        }
    }

  /**
   * `asDocument` throws on a non-document element, and `asString` throws on a non-string name; a
   * missing `name` gives false.
   */
  def containsName(bson: BsonValue, name: String): Boolean =
    BsonETL
      .get(Document(bson.asDocument()), "name")
      .map(_.asString().getValue)
      .contains(name)

  // inserts at "targetIdx" when given (the field itself is stripped), otherwise appends
  def add(bsonValue: BsonValue, json: Json): BsonValue = {
    // For example, {"name":"a","targetIdx":0} puts {"name":"a"} at the front. An index beyond the
    // array size throws, as the Java `List.add` does.
    val targetIdx: Option[Int] = root.targetIdx.int.getOption(json)
    targetIdx match {
      case Some(targetIdx) ⇒
        val json2                  = JsonProcessor.run(Remove(JsonPath("targetIdx")))(json)
        val bson                   = JsonTransformer.toBson(json2)
        // `bsonToArray2` returns the same array instance for array input, so this insert changes
        // `bsonValue`, which is then returned.
        bsonToArray2(bsonValue).add(targetIdx, bson)
      case None ⇒
        bsonToArray2(bsonValue).add(JsonTransformer.toBson(json))
    }
    bsonValue
  }

  /**
   * Every entry whose `name` equals `predefineName` is replaced by the converted
   * `updatedPredefine`. If `updatedPredefine` is absent, the entries are kept unchanged.
   */
  def update(bsonValue: BsonValue, json: Json): BsonValue = {
    val predefineLens: Optional[Json, Json] = root.updatedPredefine.json
    val predefineName: String               = root.predefineName.string.getOption(json).getOrElse("")
    val arr = bsonToArray(bsonValue)
      .map(
        bson ⇒
          if (Util.containsName(bson, predefineName))
            predefineLens.getOption(json).map(j ⇒ JsonTransformer.toBson(j)).getOrElse(bson)
          else bson
      )
    BsonArray.fromIterable(arr)
  }

  def bsonToArray(bsonValue: BsonValue): Array[BsonValue] = {
    bsonValue match {
      // Non-array input gives an empty result, so `update` then returns an empty array.
      case b: BsonArray ⇒ b.toArray().collect { case d: BsonValue ⇒ d }
      case _            ⇒ Array.empty
    }
  }

  def bsonToArray2(bsonValue: BsonValue): BsonArray = {
    bsonValue match {
      case b: BsonArray ⇒ b
      case _            ⇒ BsonArray()
    }
  }
}
