/*
 * Wraps an index-creation JSON document and reads its fields through Monocle optics built from
 * JsonLens root paths. Each accessor returns None when its field is missing or holds another JSON
 * type. indexKey turns the key object into name and number pairs, and KeyDescription renders that
 * object as text.
 */
package ambience.developer

import com.alvator.json.JsonLens._
import io.circe.{Json, JsonObject}
import monocle.Optional

/**
 * sortBy holds the numeric value that the field has in the key object.
 */
final case class Key(fieldName: String, sortBy: Double)

object IndexCreate {
  val DBName          : Optional[Json, String]     = root.dbName.string
  val CltnName        : Optional[Json, String]     = root.cltnName.string
  val Name            : Optional[Json, String]     = root.name.string
  val Key             : Optional[Json, JsonObject] = root.key.obj
  val Unique          : Optional[Json, Boolean]    = root.unique.boolean
  val Sparse          : Optional[Json, Boolean]    = root.sparse.boolean
  val Background      : Optional[Json, Boolean]    = root.background.boolean
  val DefaultLanguage : Optional[Json, String]     = root.default_language.string
  val V               : Optional[Json, Int]        = root.v.int

  /**
   * Renders the "key" value of any JSON type without whitespace, for example {"a":1}, and gives
   * None when "key" is absent.
   */
  def getDescription(json: Json): Option[String] = json.hcursor.downField("key").focus.map(x => x.noSpaces)
  // The description is derived from the key, so setting it leaves the json unchanged
  def setDescription(description: String)(json: Json): Json = json

  val KeyDescription: Optional[Json, String]     = Optional(getDescription)(setDescription)
}

final case class IndexCreate(json: Json) extends JsonHolder {

  import IndexCreate._
  /**
   * Rebuilding the wrapper means every accessor reads the transformed json.
   */
  override def map(fn: Json => Json): IndexCreate = IndexCreate(fn(json))

  def v:               Option[Int]     = V.getOption(json)
  def dbName:          Option[String]  = DBName.getOption(json)
  def cltnName:        Option[String]  = CltnName.getOption(json)
  def indexName:       Option[String]  = Name.getOption(json)
  def background:      Option[Boolean] = Background.getOption(json)
  def unique:          Option[Boolean] = Unique.getOption(json)
  def sparse:          Option[Boolean] = Sparse.getOption(json)
  def defaultLanguage: Option[String]  = DefaultLanguage.getOption(json)

  /**
   * For example, {"a":1,"b":-1} gives List(Key("a",1.0), Key("b",-1.0)) in object order. An entry
   * whose value is not a number, such as "text", is dropped.
   */
  def indexKey: Option[List[Key]]   = IndexCreate.Key.getOption(json).map(jsonObj => {
    jsonObj.toList.flatMap {keyValue =>
      val order = keyValue._2.asNumber.map(_.toDouble)
      val key = keyValue._1

      order.map(ambience.developer.Key(key, _))
    }
  })
}
