/*
 * Helpers for ETL records: canonicalJson rebuilds JSON with object keys sorted, safeFieldName
 * rewrites text into field names without a leading "$" or any ".", and substituteDocumentValues
 * fills a template's parameters from a document.
 */
package ambience.etl

import ambience.etl.JsonRestructure.substitute
import com.alvator.arch.param.{DynamicTemplate, Template}
import com.alvator.mongodb.BsonUtils
import io.circe.{Json, JsonObject}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

object Util {

  def canonicalJsonObject(jobj: JsonObject): JsonObject =
    // Keys sort in plain string order and each value is canonicalised in turn, so
    // {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}; array order is kept.
    JsonObject.fromIterable(jobj.toVector.sortBy(_._1).map { case (k, j) => k -> canonicalJson(j) })

  def canonicalJson(j: Json): Json =
    j.fold(Json.Null, Json.fromBoolean, Json.fromJsonNumber, Json.fromString, a => Json.fromValues(a.map(canonicalJson)), o => Json.fromJsonObject(canonicalJsonObject(o)))

  def safeFieldName(s: String): Option[String] =
    if (s.trim.isEmpty) None else {
      // Each leading "$" becomes "<dollar>" through recursion, so "$$a.b" yields
      // "<dollar><dollar>a<dot>b", and a lone "$" yields "<dollar>".
      val s2 = if (s.startsWith("$")) "<dollar>" + safeFieldName(s.stripPrefix("$")).getOrElse("") else s
      Some(s2.replace(".", "<dot>"))
    }

  def safeFieldName(field1: String, field2: String): String =
    // Falls back to field2 when field1 is blank, and to "" when both are blank.
    safeFieldName(field1).getOrElse(safeFieldName(field2).getOrElse(""))

  def substituteDocumentValues(str: String, bson: Document): String = {
    val template = Template(str)
    val pNames = template.extractParameters.map(_.name)
    val map = pNames.map { n => n -> BsonUtils.asString(substitute(bson, s"$$$n")) }.toMap
    template match {
      case dt: DynamicTemplate =>
        dt.substitute(map.asJava)
      // Templates that are not dynamic come back as the input string.
      case _ => str
    }
  }
}
