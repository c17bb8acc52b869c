/*
 * Reads a dataset lookup validator's settings from the top-level JSON keys dataset, field, mode
 * and case-insensitive, caching each on first access with a default.
 */
package ambience
package ocr
package validation

import com.alvator.json.JsonLens
import io.circe.Json

case class DatasetLookupValidatorHolder(json: Json) extends MyJsonHolder {

  private val Dataset = JsonLens.root.selectDynamic("dataset").string
  private val Field = JsonLens.root.selectDynamic("field").string
  private val Mode = JsonLens.root.selectDynamic("mode").string
  private val CaseInsensitive = JsonLens.root.selectDynamic("case-insensitive").boolean_

  /**
   * Missing or non-string values become an empty string, as do field and mode.
   */
  lazy val dataset: String = Dataset.getOption(json).getOrElse("")

  lazy val field: String = Field.getOption(json).getOrElse("")

  /**
   * Defaults to false when the key is absent or not a boolean.
   */
  lazy val caseInsensitive: Boolean = CaseInsensitive.getOption(json).getOrElse(false)

  lazy val mode: String = Mode.getOption(json).getOrElse("")

  /**
   * The new holder recomputes its lazy values from the transformed JSON.
   */
  override def map(fn: Json => Json): DatasetLookupValidatorHolder = DatasetLookupValidatorHolder(fn(json))
}
