/*
 * Upgrades a stored record-editor JSON document to version "5.0". handlePreviousJson first lays
 * the input over the root defaults and each field over the field defaults. It then reads "version"
 * and chains the remaining steps in ascending order. Each step stamps the next version, so every
 * later step sees the shape the earlier one produced. Unknown or absent versions are logged and
 * returned with only the defaults merged in.
 */
package ambience.recordeditor.migration

import ambience.recordeditor.Model.{
  RecordEditorJson,
  RecordFieldJson,
  StringConstraint
}
import com.alvator.coredata.Data
import com.alvator.coredata.JsonProcessor.{Add, JsonPath, run}
import com.alvator.json.JsonLens.*
import io.circe.Json
import io.circe.syntax.EncoderOps
import monocle.Optional

object Migration:
  // check version, then apply every migration from that version onwards
  
  // version 1.0
  //  - add "path" at fields
  //  - add default field settings at fields
  //  - add lastModifiedOption at root
  
  // version 2.0
  //  - add "constraint" at fields
  
  // version 3.0
  //  - add canExportCSV & canExportXLSX at root
  
  // version 4.0
  //  - fields updated by Migrate4

  private val EmptyString = Json.fromString("")

  val FormatLens: Optional[Json, Json] =
    root.selectDynamic("format").json
  
  val DataTypeLens: Optional[Json, String] = 
    root.selectDynamic("field").selectDynamic("dataType").string

  /**
   * Default field settings. Callers merge the field over these, so they only fill keys the field
   * lacks; an existing "constraint" or "choiceOption" keeps its own values.
   */
  val updateFieldJson = Json.obj(
    "canAdd" -> Json.fromBoolean(true),
    "choiceOption" -> Json
      .obj("choiceType" -> Json.fromString("Original Collection"),
        "option" -> Json.obj(
          "allowNewValue" -> Json.fromBoolean(true),
          "choices" -> Json.fromValues(Seq()),
          "source" -> Json.obj(
            "database" -> Json.fromString(""),
            "collection" -> Json.fromString(""),
            "field" -> Json.fromString("")
          )
        )
      ),
    "constraint" -> Json.obj(
      "characterLimit" -> Json.fromInt(50),
      "range" -> Json.obj("begin" -> Json.Null, "end" -> Json.Null),
      "regex" -> Json.fromString("")
    )
  )

  // a null format becomes "Checkbox" for boolean fields, empty otherwise
  def handleField(field: Json): Json =
    // Circe deepMerge lets the argument win and merges nested objects recursively, so existing
    // field values override these defaults.
    val field2 = updateFieldJson.deepMerge(field)
    FormatLens.getOption(field2) match
      // Only an explicit null format is rewritten; a missing "format" gives None and falls to the
      // last case unchanged.
      case Some(Json.Null) =>
        // A missing or non-string dataType falls back to Data.Unknown, which gets an empty format.
        DataTypeLens.getOption(field).map(Data.fromId).getOrElse(Data.Unknown) match
          case Data.BooleanType =>
            field2.mapObject(jobj => jobj.add("format", Json.fromString("Checkbox")))
          case _ =>
            field2.mapObject(jobj => jobj.add("format", EmptyString))
      case _ => field2
  
  val updateRootJson = Json.obj(
    "lastModifiedOption" ->
      Json.obj(
        "lastModified" -> EmptyString, 
        "lastModifiedBy" -> EmptyString,
        "lastModifiedByName" -> EmptyString
      ))
  
  def handlePreviousJson(inJson: Json): Json =
    // The input is merged over the defaults, so the input's own values take precedence.
    val rejson = RecordEditorJson.deepMerge(inJson)
    
    val fields = root.fields.arr
    
    // Each field is merged over RecordFieldJson. If "fields" is not an array, monocle's replace
    // leaves the document unchanged.
    val json = fields
      .replace(
        fields.getOption(rejson)
          .map(vector => vector.map(RecordFieldJson.deepMerge))
          .getOrElse(Vector.empty)
      )(rejson)
    
    // Example: "2.0" runs migrate2, then migrate3, then migrate4, and ends at "5.0".
    root.version.string.getOption(json) match
      case Some("1.0") => migrate4(migrate3(migrate2(migrate(json))))
      case Some("2.0") => migrate4(migrate3(migrate2(json)))
      case Some("3.0") => migrate4(migrate3(json))
      case Some("4.0") => migrate4(json)
      case Some("5.0") => json
      case Some(version) =>
        println(s"### [version error]unsupported version $version")
        json
      case _ => 
        println(s"### [version error] unable to find version")
        json
  
  private def migrate(json: Json): Json =
    
    def addPath(fieldJson: Json): Json = 
      // The field defaults give a missing path "", so an empty path counts as missing.
      root.field.path.string.getOption(fieldJson).filter(_.nonEmpty) match
        case Some(_) => fieldJson
        case None => 
          // A field without a name gets a null path.
          val name = root.field.name.json.getOption(fieldJson).getOrElse(Json.Null)
          run(Add(Some(JsonPath("field")), "path", name))(fieldJson)

    def addLastModified(json: Json): Json =
      root.lastModifiedOption.obj.getOption(json) match
        // updateRootJson is on the right of the merge, so a non-object lastModifiedOption, such as
        // null, is replaced by the empty defaults.
        case None => json.deepMerge(updateRootJson)
        case Some(_) => json
        
    val jsons = root.fields.arr.getOption(json)
      .map(vec => vec.map(fieldJson => updateFieldJson.deepMerge(addPath(fieldJson))))
        
    val json2 = 
      json.mapObject(jobj => jobj.add("fields", jsons.asJson))
    
    val json3 = addLastModified(json2)
    
    updateVersion(json3, "2.0")
    
  end migrate

  private def migrate2(json: Json): Json =
    
    def fieldConstraint(fieldJson: Json): Json =
      root.field.dataType.string.getOption(fieldJson) match
        case Some(dataType)
            // For strings, the limit and regex are read from the field's own "constraint",
            // defaulting to 50 and "". Any other constraint keys are dropped.
            if Data.StringType.id == dataType => // for string: add all, from other: changes (none)
          val constraintJson =
            val cons = root.constraint
            val max = cons.characterLimit.int_.getOption(fieldJson).getOrElse(50)
            val regex = cons.regex.string.getOption(fieldJson).getOrElse("")
            val const = StringConstraint(0, max, regex)
            const.asJson
          fieldJson.mapObject(jobj => jobj.add("constraint", constraintJson))

        // Non-string fields have their constraint replaced with an empty object.
        case Some(dataType) => 
          fieldJson.mapObject(jobj => jobj.add("constraint", Json.obj()))
        case None =>
          println("##[migration issue] data type not found")
          println(fieldJson)
          fieldJson.mapObject(jobj => jobj.add("constraint", Json.obj()))
        
    // A missing "fields" array becomes an empty list, so the output always has "fields" as an
    // array.
    val fields = root.fields.arr.getOption(json)
      .map(vec => vec.map(fieldConstraint).toList)
      .getOrElse(List.empty)
      
    updateVersion(
      json.mapObject(jobj => jobj.add("fields", fields.asJson)),
      "3.0")

  
  private def migrate3(json: Json): Json =
    val jFalse = Json.fromBoolean(false)
    // The input wins the merge, so existing export flags are kept and only missing ones default to
    // false.
    val json2 = 
      Json.obj("canExportCSV" -> jFalse, "canExportXLSX" -> jFalse)
          .deepMerge(json)
    updateVersion(json2, "4.0")
  
  private def migrate4(json: Json): Json =
    
    val fieldsOpt: Option[Vector[Json]] = root.fields.arr.getOption(json)
    
    val fields2 = fieldsOpt
      .map(vec => vec.map(Migrate4.handleField))
      .getOrElse(Nil)
      
    updateVersion(json.mapObject(_.add("fields", fields2.asJson)), "5.0")

  
  private def updateVersion(json: Json, version: String): Json =
    // add replaces any existing "version" key.
    json.mapObject(jobj => jobj.add("version", Json.fromString(version)))
  

end Migration
