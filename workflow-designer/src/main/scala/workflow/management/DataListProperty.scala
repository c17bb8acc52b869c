/*
 * Provides a labelled text input that loads from and saves to JSON through the given functions,
 * with an optional datalist of suggested values.
 */
package workflow
package management

import com.alvator.jquery.*
import com.alvator.ui.properties.*
import com.alvator.ui.properties.Property.*
import io.circe.Json
import monocle.POptional
import org.querki.jquery.JQuery

class DataListProperty(
                        ps: PropertySheet,
                        label: String,
                        choices: List[String],
                        loadFN: LoadFN[String],
                        saveFN: SaveFN[String]
                      ) extends BasicProperty(ps, label):

  def this(
            ps: PropertySheet,
            label: String,
            choices: List[String],
            lens: POptional[Json, Json, String, String]
          ) = this(ps, label, choices, loadFN(lens, ""), saveFN(lens))

  val field: JQuery = Input("text").appendTo(Div("property-value").appendTo(div))
  private var uuid: Option[String] = None

  def getChoices: List[String] = choices

  // This runs after field and uuid are initialised, because setChoices uses both.
  setChoices(getChoices)

  /**
   * A null value counts as an empty string.
   */
  def currentValue: String = Option(field.valueString).map(_.trim).getOrElse("")

  def setChoices(cs: List[String]): Unit =
    // The previous datalist is removed by its id before a new one is built, so at most one exists
    // per field; an empty list builds none.
    uuid.foreach(i => field.parent().find("#" + i).remove())
    if cs.nonEmpty then
      val id = DataList.build(field.parent(), cs)
      uuid = Some(id)
      field.attr("list", id)

  def load(json: Json): Unit =
    val newValue = loadFN(json)
    // The field is written only when the loaded value differs from its trimmed content.
    if newValue != currentValue then field.value(newValue).unit

  def save(json: Json): Json = saveFN(currentValue, json)
