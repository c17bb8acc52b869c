/*
 * Wraps a circe Json object as a form item, reading its fields with defaults and returning new
 * items from copies of the Json with keys overwritten. String fields default to "", index and
 * parent to -1, visible to true, and disabled and mandatoryField to false, the three flags being
 * read through the companion's Optionals.
 */
package ambience
package form

import io.circe.Json
import monocle.Optional

final case class FormItem(json: Json) {

    lazy val id: String              = json.hcursor.downField("id").focus.flatMap(_.asString).getOrElse("")
    lazy val label: String           = json.hcursor.downField("label").focus.flatMap(_.asString).getOrElse("")
    lazy val visible: Boolean        = FormItem.Visible.getOption(json).getOrElse(true)
    lazy val disabled: Boolean       = FormItem.Disabled.getOption(json).getOrElse(false)
    lazy val mandatoryField: Boolean = FormItem.MandatoryField.getOption(json).getOrElse(false)

    /**
     * Missing, non-numeric, fractional or out-of-Int-range values become -1, so 2.5 yields -1.
     */
    val index: Int    = json.hcursor.downField("index").focus.flatMap(_.asNumber).flatMap(_.toInt).getOrElse(-1)
    val parent: Int   = json.hcursor.downField("parent").focus.flatMap(_.asNumber).flatMap(_.toInt).getOrElse(-1)
    val itemType: String = json.hcursor.downField("itemType").focus.flatMap(_.asString).getOrElse("")

    /**
     * Only "id" changes: it becomes prefix followed by RepeatHelper.getLocalId of the current id,
     * and every other key is kept.
     */
    def prefixId(prefix: String): FormItem = {
        val existingSuffix = RepeatHelper.getLocalId(id)
        val newId = prefix + existingSuffix
        val newJson = json.mapObject(_.add("id", Json.fromString(newId)))
        FormItem(newJson)
    }

    /**
     * mapObject's add replaces existing keys, and a non-object Json comes back unchanged.
     */
    def withParentAndIndex(parent: Int, index: Int): FormItem = {
      FormItem(
        json.mapObject(_
          .add("index", Json.fromInt(index))
          .add("parent", Json.fromInt(parent))
        )
      )
    }

}

object FormItem {
    // Always better to call this method instead of FormItem(json) because it checks the json actually represents a FormItem
    def fromJson(json: Json): Option[FormItem] = {
        val fi = FormItem(json)
        // A missing, non-string or empty itemType all give None.
        if (fi.itemType != "") Some(fi) else None
    }

    /**
     * Has no index or parent keys, so both read as -1.
     */
    val Empty: FormItem = FormItem(Json.obj("itemType" -> Json.fromString("root"), "id" -> Json.fromString("")))

    /**
     * getOption is None for a non-object, a missing key or a non-boolean value.
     */
    val Visible: Optional[Json, Boolean] = Optional[Json, Boolean](
      _.asObject.flatMap(_.apply("visible")).flatMap(_.asBoolean)
    )(b => _.mapObject(_.add("visible", Json.fromBoolean(b))))

    val Disabled: Optional[Json, Boolean] = Optional[Json, Boolean](
        _.asObject.flatMap(_.apply("disabled")).flatMap(_.asBoolean)
    )(b => _.mapObject(_.add("disabled", Json.fromBoolean(b))))

    val MandatoryField: Optional[Json, Boolean] = Optional[Json, Boolean](
        _.asObject.flatMap(_.apply("mandatoryField")).flatMap(_.asBoolean)
    )(b => _.mapObject(_.add("mandatoryField", Json.fromBoolean(b))))
}
