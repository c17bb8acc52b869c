package ambience.etl.serverui

import ambience.panel.Panel
import ambience.panel.Panel.{CheckboxGroupChoice, Item, ItemType, SelectChoice, TagChoice}
import io.circe.Json
import io.circe.syntax._

/** The fields a step's settings panel is made of; each item's setup holds its current value. */
object PanelItem {

  def text(id: String, label: String, value: String): Item =
    Item(Panel.Text, id, label, Panel.text(value))

  /** A text with suggested values to pick from. */
  def text(id: String, label: String, value: String, options: List[String]): Item =
    Item(Panel.Text, id, label, Panel.text(value).deepMerge(Json.obj("options" -> options.asJson)))

  def checkboxgroup(id: String, label: String, values: List[String], choices: List[CheckboxGroupChoice], columns: Int): Item =
    Item(ItemType("CheckboxGroup"), id, label,
      Json.obj("value" -> values.asJson, "choices" -> choices.asJson, "columns" -> Json.fromInt(columns)))

  def textArea(id: String, label: String, value: String, rows: Int): Item =
    Item(ItemType("TextArea"), id, label, Json.obj("value" -> Json.fromString(value), "rows" -> Json.fromInt(rows)))

  /** mode names the editor's syntax, e.g. "Text". */
  def editor(id: String, label: String, value: String, mode: String, rows: Int): Item =
    Item(ItemType("Editor"), id, label,
      Json.obj("value" -> Json.fromString(value), "mode" -> Json.fromString(mode), "rows" -> Json.fromInt(rows)))

  def jsonEditor(id: String, label: String, json: Json, height: Int): Item =
    Item(ItemType("JsonEditor"), id, label, Json.obj("value" -> json, "height" -> Json.fromInt(height)))

  def textList(id: String, label: String, values: List[String]): Item =
    Item(ItemType("TextList"), id, label, Json.obj("value" -> values.asJson))

  def checkbox(id: String, label: String, value: Boolean, required: Boolean = false): Item =
    Item(Panel.Checkbox, id, label, Json.obj("value" -> Json.fromBoolean(value), "required" -> Json.fromBoolean(required)))

  /** validation asks the panel to accept whole numbers only. */
  def integer(id: String, label: String, value: Int, validation: Boolean = false): Item =
    Item(ItemType("Integer"), id, label, Json.obj("value" -> Json.fromInt(value), "validation" -> Json.fromBoolean(validation)))

  // Numbers that steps keep as text, so that any precision the user types survives
  def long(id: String, label: String, value: String): Item =
    Item(ItemType("Long"), id, label, Json.obj("value" -> Json.fromString(value)))

  def double(id: String, label: String, value: String, required: Boolean = false, optional: Boolean = false): Item =
    Item(ItemType("Double"), id, label, Json.obj("value" -> Json.fromString(value), "required" -> Json.fromBoolean(required && !optional)))

  def decimal128(id: String, label: String, value: String, required: Boolean = false): Item =
    Item(ItemType("Decimal128"), id, label, Json.obj("value" -> Json.fromString(value), "required" -> Json.fromBoolean(required)))

  /** refreshOnChange asks for the panel to be built again when the choice changes. */
  def select(
    id: String,
    label: String,
    value: Json,
    choices: List[SelectChoice],
    refreshOnChange: Boolean = false,
    required: Boolean = false,
    multiple: Boolean = false,
    editable: Boolean = false
  ): Item =
    Item(ItemType("Select"), id, label, Json.obj(
      "value"           -> value,
      "choices"         -> choices.asJson,
      "refreshOnChange" -> Json.fromBoolean(refreshOnChange),
      "required"        -> Json.fromBoolean(required),
      "multiple"        -> Json.fromBoolean(multiple),
      "editable"        -> Json.fromBoolean(editable)))

  /** A list of entries, each drawn from the default panel; values holds the entries there are. */
  def multi(id: String, label: String, default: Panel, values: List[Json]): Item =
    Item(ItemType("Multi"), id, label, Json.obj("default" -> default.asJson, "value" -> Json.fromValues(values)))

  def tagSelector(id: String, label: String, values: List[Json], choices: List[TagChoice]): Item =
    Item(ItemType("TagSelector"), id, label, Json.obj("value" -> Json.fromValues(values), "choices" -> choices.asJson))
}
