/*
 * Resolves "$elx-lookup" placeholders in aggregation pipelines, with one class for circe JSON and
 * one for BSON. Each step is walked recursively, and an object holding that key is replaced by the
 * value its string resolves to. If a placeholder cannot be resolved, its enclosing field or array
 * element is dropped. Arrays are then flattened so that only object steps remain.
 */
package ambience.developer
import io.circe.{Json, JsonObject}
import org.bson.BsonValue
import org.mongodb.scala.bson.{
  BsonArray,
  BsonBoolean,
  BsonDocument,
  BsonInt32,
  BsonNull,
  BsonNumber,
  BsonString
}
import scala.jdk.CollectionConverters._

object PipelineSubstitution {

  def apply(pipeline: Pipeline, lookup: PartialFunction[String, Json]): Pipeline =
    new JsonPipelineSubstitution(pipeline, lookup).run()

  def apply(pipeline: BsonPipeline,
            lookup: PartialFunction[String, Json]): BsonPipeline =
    new BsonPipelineSubstitution(pipeline, lookup).run()

  def toBson(json: Json): BsonValue = json.fold(
    BsonNull(),
    jv => BsonBoolean(jv),
    jn => jn.toInt.map(BsonInt32.apply).getOrElse(BsonNumber(jn.toDouble)),
    js => BsonString(js),
    ja => BsonArray.fromIterable(ja.map(toBson)),
    jo => BsonDocument(jo.toList.map(kv => kv._1 -> toBson(kv._2)))
  )

  /**
   * Each key of a JSON object becomes {"$elx-parameter": {"name": key, "value": bson}}, and a
   * non-object yields Nil.
   */
  def paramDefinitions(json: Json): List[BsonDocument] =
    json.asObject.map(_.toList.map {case (key, value) =>
      val document = BsonDocument(List(
        "name" -> BsonString(key),
        "value" -> toBson(value),
      ))
      BsonDocument("$elx-parameter" -> document)
    }).getOrElse(Nil)

}

/** Will go through a pipeline and perform any
  * substitution of element expressions and filter
  * out any remaining element expressions that can't
  * be resolved.
  *
  * TODO: Can this be made generic for Bson and Circe?
  * TODO: Check results after certain number of iterations and error out
  *       if the pipeline doesn't seem to be resolve
  */
class JsonPipelineSubstitution(pipeline: Pipeline,
                              lookupFn: PartialFunction[String, Json]) {
  /**
   * The pipeline's own parameters win over lookupFn for the same key, and lift turns a miss into
   * None.
   */
  val lookup: String => Option[Json] = pipeline.parameters.orElse(lookupFn).lift

  def run(): Pipeline = {
    // Substitution runs before flattening, so a placeholder that resolves to an array of stages is
    // spliced in; for example, [{"$elx-lookup":"x"}] with x mapped to [{a},{b}] gives [{a},{b}].
    val newSteps = pipeline.steps.flatMap(fix).flatMap(ensureDocSteps)
    pipeline.copy(steps = newSteps)
  }

  def fix(json: Json): Option[Json] =
    if (json.isArray)
      Some(json.mapArray(_.flatMap(fix)))
    else if (json.isObject)
      json.asObject.flatMap(fixObj)
    else Some(json);

  def fixObj(obj: JsonObject): Option[Json] =
    // An object holding this key is replaced as a whole, and its other fields are discarded.
    obj("$elx-lookup") match {
      case Some(elx) => decodeElx(elx)
      case None =>
        Some(Json.fromFields(obj.toList.flatMap {
          case (k, v) => fix(v).map(nv => (k -> nv))
        }))
    }

  /**
   * Top-level scalars, including strings and nulls, are dropped.
   */
  def ensureDocSteps(json: Json): List[Json] =
    if (json.isArray)
      json.asArray
        .map(vec => vec.flatMap(ensureDocSteps).toList)
        .getOrElse(Nil)
    else if (json.isObject)
      List(json)
    else Nil

  def decodeElx(elx: Json): Option[Json] =
    // A key that is not a string resolves to None, which removes the placeholder.
    elx.asString.flatMap(lookup)

}

class BsonPipelineSubstitution(pipeline: BsonPipeline,
                               lookupFn: PartialFunction[String, Json]) {
  /**
   * lookupFn results are converted to BSON, while the pipeline's parameters, already BSON, take
   * priority.
   */
  val lookupBsonFn: PartialFunction[String, BsonValue] =
    lookupFn.andThen(PipelineSubstitution.toBson)
  val lookup: String => Option[BsonValue] =
    pipeline.parameters.orElse(lookupBsonFn).lift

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
            val fixed = doc.entrySet.asScala.toList.flatMap { entry =>
              val key = entry.getKey
              val value = entry.getValue
              value match {
                // Only documents and arrays recurse, and an unresolved child removes its key.
                case child: BsonDocument => fix(child).map(nv => (key -> nv))
                case child: BsonArray    => fix(child).map(nv => (key -> nv))
                case _                   => Some(key -> value)
              }
            }
            Some(BsonDocument(fixed))
        }
      case arr: BsonArray =>
        Some(BsonArray.fromIterable(arr.getValues.asScala.flatMap(fix)))
      case _ => Some(step)
    }

  def ensureDocSteps(bv: BsonValue): List[BsonValue] =
    bv match {
      case vs:  BsonArray    => vs.getValues.asScala.flatMap(ensureDocSteps).toList
      case vdoc: BsonDocument => List(vdoc)
      case _                 => Nil
    }

  def decodeElx(elx: BsonValue): Option[BsonValue] =
    asString(elx).flatMap(lookup)

  def asString(bv: BsonValue): Option[String] =
    if (bv.isString) Some(bv.asString().getValue) else None

}
