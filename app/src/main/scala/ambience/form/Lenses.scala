/*
 * Lenses and optionals for reading and editing the JSON definition of a form item. FormItemToJson
 * reaches the item's json field, and the field optionals start from that JSON, each typed by the
 * JSON kind it reads: text, boolean, whole number, object or array. For each array field, a String
 * variant composes the array optional with JsonArrayToString, so the list can be edited as
 * newline-separated text and written back as an array of JSON strings.
 */
package ambience
package form

import com.alvator.json.JsonLens._
import io.circe.Json
import io.circe.JsonObject
import monocle._

import scala.collection.immutable.Vector

object Lenses {
  /**
   * Get returns the item's json; set keeps every other field of the FormItem and swaps only the
   * json through copy.
   */
  val FormItemToJson: Lens[FormItem, Json] = Lens[FormItem, Json](_.json)(json => fi => fi.copy(json = json))

  // FormItem
  val DecimalPlaces               : Optional[Json, Int]                 = root.decimalPlaces.int
  val ErrorText                   : Optional[Json, String]              = root.errorText.string
  val ErrorExtendedText           : Optional[Json, String]              = root.errorExtendedText.string
  val Append                      : Optional[Json, JsonObject]          = root.append.obj
  val Autocomplete                : Optional[Json, Boolean]             = root.autocomplete.boolean
  val DisplayInline               : Optional[Json, Boolean]             = root.displayInline.boolean
  val Id                          : Optional[Json, String]              = root.id.string
  val HelpText                    : Optional[Json, String]              = root.helpText.string
  val InputType                   : Optional[Json, String]              = root.inputType.string //TODO Enum
  val Label                       : Optional[Json, String]              = root.label.string
  val LabelMode                   : Optional[Json, String]              = root.labelMode.string //TODO Enum
  val Placeholder                 : Optional[Json, String]              = root.placeholder.string
  val Prepend                     : Optional[Json, JsonObject]          = root.prepend.obj
  val Value                       : Optional[Json, String]              = root.value.string
  val Alignment                   : Optional[Json, String]              = root.alignment.string //TODO Enum
  val Regex                       : Optional[Json, String]              = root.regex.string //TODO Validate?
  val RegexLookup                 : Optional[Json, String]              = root.regexLookup.string
  val RegexMode                   : Optional[Json, String]              = root.regexMode.string //TODO Enum
  val ValidationMessage           : Optional[Json, String]              = root.validationMessage.string
  val MandatoryField              : Optional[Json, Boolean]             = root.mandatoryField.boolean
  val MandatoryFieldInvalidMessage: Optional[Json, String]              = root.mandatoryFieldInvalidMessage.string
  val MaxFileSize                 : Optional[Json, JsonObject]          = root.maxFileSize.obj
  /**
   * MaxItems, MaxLength and MinItems use the string accessor, unlike DecimalPlaces, which reads an
   * Int, so these limits are handled as text.
   */
  val MaxItems                    : Optional[Json, String]              = root.maxItems.string
  val MaxLength                   : Optional[Json, String]              = root.maxLength.string
  val MinItems                    : Optional[Json, String]              = root.minItems.string
  val SkipValidation              : Optional[Json, Boolean]             = root.skipValidation.boolean
  // FormItem Arrays
  val JsonArrayToStringGet        : Vector[Json] => String              = _.flatMap(_.asString).mkString("\n")
  // Replaces the whole array with the trimmed, non-blank lines of the text
  val jsonArrayToStringSet        : String => Vector[Json] => Vector[Json] =
    // The old array is ignored and rebuilt from the text alone: "a\n  b \n\n" gives ["a","b"], and
    // an empty string gives an empty array.
    s => _ => s.split("\n").map(_.trim).filter(_.nonEmpty).map(Json.fromString).toVector
  /**
   * Get keeps only the string elements, joined by newlines, so ["a", 1, "b"] reads as "a\nb";
   * setting that text back yields ["a","b"], which drops the number.
   */
  val JsonArrayToString           : Lens[Vector[Json], String]          = Lens[Vector[Json], String](JsonArrayToStringGet)(jsonArrayToStringSet)
  val AllowedExtensions           : Optional[Json, Vector[Json]]        = root.allowedExtensions.arr
  /**
   * The array optional runs first, then the text lens, so the text view can exist only where the
   * allowedExtensions array can be read.
   */
  val AllowedExtensionsStrings    : POptional[Json, Json, String, String] = AllowedExtensions andThen JsonArrayToString
  val Choices                     : Optional[Json, Vector[Json]]        = root.choices.arr
  val ChoicesStrings              : POptional[Json, Json, String, String] = Choices andThen JsonArrayToString
  val Values                      : Optional[Json, Vector[Json]]        = root.values.arr
  val ValuesStrings               : POptional[Json, Json, String, String] = Values andThen JsonArrayToString
  val Buttons                     : Optional[Json, Vector[Json]]        = root.buttons.arr
  val ButtonsStrings              : POptional[Json, Json, String, String] = Buttons andThen JsonArrayToString

}
