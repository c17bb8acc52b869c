/*
 * Replaces each object that has an "$elx-lookup" key in aggregation pipeline steps with the value
 * named by that key's string. The name is looked up first in the pipeline's own parameters, then
 * in a caller-supplied partial function. One walker handles circe Json steps and a parallel one
 * handles Mongo BsonValue steps, converting looked-up Json to Bson. If a lookup fails, the
 * containing field, array item or step is removed instead of raising an error. Afterwards, steps
 * that became arrays are flattened and non-document steps are dropped.
 */
package ambience.datasets

import cats.syntax.all._
import com.alvator.coredata.{ExonToBson, JsonToExon}
import io.circe._
import org.mongodb.scala.bson._

import scala.util.Try

object PipelineSubstitution {

  def apply(pipeline: Pipeline, lookup: PartialFunction[String, Json]): Pipeline =
    new JsonPipelineSubstitution(pipeline: Pipeline, lookup).run()

  def apply(pipeline: BsonPipeline, lookup: PartialFunction[String, Json]): BsonPipeline =
    new BsonPipelineSubstitution(pipeline: BsonPipeline, lookup).run()

  /**
   * An object of exactly the form {"$oid": ...} becomes a BsonObjectId; any other value goes
   * through the Exon conversion.
   */
  def toBson(json: Json): BsonValue =
    json.asObject.flatMap(asOid).getOrElse(ExonToBson(JsonToExon(json)))

  // Recognises an extended-JSON object id of the form {"$oid": "..."}
  def asOid(j: JsonObject): Option[BsonObjectId] =
    // A non-string or malformed id gives None through Try, so toBson falls back to the generic
    // conversion.
    if (j.keys.toList =!= List("$oid")) none[BsonObjectId]
    else j("$oid").flatMap(_.asString).flatMap(s => Try(BsonObjectId(s)).toOption)

  /**
   * Each field of a JSON object becomes a document {"$elx-parameter": {name, value}}, in field
   * order; a non-object gives Nil.
   */
  def paramDefinitions(json: Json): List[BsonDocument] =
    json.asObject.map(_.toList).map(_.map {
      case (key, value) =>
        BsonDocument(
          "$elx-parameter" -> BsonDocument(List(
            "name" -> BsonString(key),
            "value" -> toBson(value))))
    }).getOrElse(Nil)

}

import PipelineSubstitution._

class JsonPipelineSubstitution(pipeline: Pipeline, lookupFn: PartialFunction[String, Json]) {
  /**
   * Pipeline parameters win over lookupFn because orElse tries them first; lift turns an unknown
   * name into None.
   */
  val lookup: String => Option[Json] = pipeline.parameters.orElse(lookupFn).lift

  def run(): Pipeline = {
    val newSteps = pipeline.steps.flatMap(fix).flatMap(ensureDocSteps)
    pipeline.copy(steps = newSteps)
  }

  def fix(json: Json): Option[Json] =
    // Array items whose fix is None are removed, so an unresolved lookup shortens the array.
    if (json.isArray) json.mapArray(_.flatMap(fix)).some
    else if (json.isObject) json.asObject.flatMap(fixObj)
    else json.some

  def fixObj(obj: JsonObject): Option[Json] =
    // Any other keys beside "$elx-lookup" are discarded; for example, {"$elx-lookup": "limit"}
    // with limit -> 10 becomes 10.
    obj("$elx-lookup") match {
      case Some(elx) => decodeElx(elx)
      case None =>
        Json.fromFields(obj.toList.flatMap {
          case (k, v) => fix(v).map(nv => k -> nv)
        }).some
    }

  /**
   * A step that resolved to [{a}, [{b}], 5] is spliced into the two steps {a} and {b}.
   */
  def ensureDocSteps(json: Json): List[Json] =
    if (json.isArray)
      json.asArray.map(_.flatMap(ensureDocSteps).toList).getOrElse(Nil)
    else if (json.isObject) List(json)
    else Nil

  def decodeElx(elx: Json): Option[Json] =
    // A non-string lookup name gives None, which drops the enclosing element.
    elx.asString.flatMap(lookup)

}

class BsonPipelineSubstitution(pipeline: BsonPipeline, lookupFn: PartialFunction[String, Json]) {
  import scala.jdk.CollectionConverters._

  /**
   * toBson runs only after lookupFn matches, so the set of names it answers is unchanged.
   */
  val lookupBsonFn: PartialFunction[String, BsonValue] = lookupFn.andThen(jsn => toBson(jsn))
  val lookup: String => Option[BsonValue] = pipeline.parameters.orElse(lookupBsonFn).lift

  def run(): BsonPipeline = {
    val newSteps = pipeline.steps.flatMap(fix).flatMap(ensureDocSteps)
    pipeline.copy(steps = newSteps)
  }

  def fix(step: BsonValue): Option[BsonValue] =
    step match {
      case doc: BsonDocument =>
        Option(doc.get("$elx-lookup")) match {
          case Some(elx) => decodeElx(elx)
          case None =>
            def fixEntry(
              entry: java.util.Map.Entry[String, BsonValue]): Option[(String, BsonValue)] =
              entry.getKey -> entry.getValue match {
                case (k, child: BsonDocument) => fix(child).map(nv => k -> nv)
                case (k, child: BsonArray)    => fix(child).map(nv => k -> nv)
                // Scalars are kept as they are; only documents and arrays can vanish.
                case (k, value)               => (k -> value).some
              }
            val fixed = doc.entrySet.asScala.toList.flatMap(fixEntry)
            BsonDocument(fixed).some
        }
      case arr: BsonArray =>
        BsonArray.fromIterable(arr.getValues.asScala.flatMap(fix)).some
      case other =>
        other.some
    }

  def ensureDocSteps(bv: BsonValue): List[BsonValue] =
    bv match {
      case array: BsonArray  => array.getValues.asScala.flatMap(ensureDocSteps).toList
      case obj: BsonDocument => List(obj)
      case _                 => Nil
    }

  def decodeElx(elx: BsonValue): Option[BsonValue] =
    asString(elx).flatMap(lookup)

  def asString(bv: BsonValue): Option[String] =
    if (bv.isString) bv.asString.getValue.some else none[String]

}
