/*
 * Builds the human-readable error text for record validation failures. Each builder asks
 * ValidationCategory for an optional ResourceBundle tied to the record. If one is found, it fills
 * a localized template with MessageFormat; if not, it uses a built-in English sentence. Most
 * messages go through fieldPrefix so they start with "Field <name>: ". The actual/actualWithLength
 * helpers add an optional "got" suffix that is empty when no value is passed.
 */
package ambience.etl.validation

import java.util.ResourceBundle
import java.text.MessageFormat

import ambience.etl.ETLRecord

object Messages {
  /**
   * Both branches pass got before expected, so a bundle template must use {0} for the bad text and
   * {1} for the target type. A key missing from a found bundle makes getString throw
   * MissingResourceException rather than fall back to English.
   */
  def cannotParse(doc: ETLRecord, field: String, expected: String, got: String) =
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.CannotParse"), got, expected)
      case None => s"Cannot parse $got as $expected"
    })

  def cannotParseIsoDate(doc: ETLRecord, field: String, got: String) =
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.CannotParseIsoDate"), got)
      case None => s"Cannot parse ISO Date: $got"
    })

  /**
   * The trailing trim drops the space left before an empty actual suffix. With got None, "Field f:
   * Boolean value true expected " becomes "Field f: Boolean value true expected".
   */
  def booleanValueExpected(doc: ETLRecord, field: String, expected: String, got: Option[String]) =
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.BooleanExpected"), expected, actual(rb, got))
      case None => s"Boolean value $expected expected ${actual(got)}"
    }).trim

  def dateRangeExpected(doc: ETLRecord, field: String, from: String, to: String, got: Option[String]) =
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.DateExpected"), from, to, actual(rb, got))
      case None => s"Date $from ... $to expected${actual(got)}"
    }).trim

  /**
   * Choices are joined into one string before formatting, so MessageFormat never number-formats
   * them. They keep the caller's order, unlike stringValues, which sorts them.
   */
  def integerChoiceExpected(doc: ETLRecord, field: String, choices: List[Int], got: Option[Int]) = {
    val choiceList = choices.mkString(", ")
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.IntegerChoiceExpected"), choiceList, actual(rb, got.map(String.valueOf)))
      case None => s"Integer value from [$choiceList] expected ${actual(got.map(String.valueOf))}"
    }).trim
  }

  /**
   * Sorting makes the output the same whatever order the names come in; ["b","a"] gives "Missing
   * fields: a, b". An empty list gives "Missing fields: " with nothing after it. This message is
   * not tied to one field, so it has no field prefix.
   */
  def missingFields(doc: ETLRecord, list: List[String]) = {
    val content = list.sorted.mkString(", ")
    ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.MissingFields"), content)
      case None => s"Missing fields: $content"
    }
  }

  /**
   * This template is read as plain text, not passed through MessageFormat, so it takes no
   * arguments.
   */
  def missingValue(doc: ETLRecord, field: String) =
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => rb.getString("validation-msg.MissingValue")
      case None => "Missing value"
    })

  def invalidValue(doc: ETLRecord, field: String, got: Option[String]) =
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.InvalidValue"), actual(rb, got))
      case None => s"Invalid value ${actual(got)}"
    }).trim

  /**
   * Example with got None: "Field age: Integer (0-120) expected " is trimmed to "Field age:
   * Integer (0-120) expected". With Some("x") it ends in (got "x").
   */
  def numberRangeExpected(doc: ETLRecord, field: String, numberType: String, min: String, max: String, got: Option[String]) =
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.NumberRangeExpected"), numberType, min, max, actual(rb, got))
      case None => s"$numberType ($min-$max) expected ${actual(got)}"
    }).trim

  def numberExpected(doc: ETLRecord, field: String, got: Option[String]) =
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.NumberExpected"), actual(rb, got))
      case None => s"Number expected ${actual(got)}"
    }).trim

  /**
   * Schema errors cover the whole record, so no field prefix is added.
   */
  def schemaError(doc: ETLRecord, msg: String) =
    ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.SchemaError"), msg)
      case None => s"Schema error: $msg"
    }

  /**
   * In the bundle branch, min and max are passed as numbers, so MessageFormat formats them for the
   * locale; 1000 may show as "1,000". The English branch prints them unformatted.
   */
  def stringLengthExpected(doc: ETLRecord, field: String, min: Int, max: Int, got: Option[String]) =
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.StringLengthExpected"), min, max, actualWithLength(rb, got))
      case None => s"String length ($min-$max) expected ${actualWithLength(got)}"
    }).trim

  def stringRegExp(doc: ETLRecord, field: String, regex: String, got: Option[String]) =
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.StringRegExp"), regex, actual(rb, got))
      case None => s"Expected to match $regex ${actual(got)}"
    }).trim

  def stringValues(doc: ETLRecord, field: String, choices: List[String], got: Option[String]) = {
    val choicesList = choices.sorted.mkString(", ")
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.StringValues"), choicesList, actual(rb, got))
      case None => s"String value from [$choicesList] expected ${actual(got)}"
    }).trim
  }

  def valueOfTypeExpected(doc: ETLRecord, field: String, expected: String, got: Option[String]) =
    fieldPrefix(field, ValidationCategory.getResourceBundle(doc) match {
      case Some(rb) => MessageFormat.format(rb.getString("validation-msg.ValueOfTypeExpected"), expected, actual(rb, got))
      case None => s"Value of type $expected expected ${actual(got)}"
    }).trim

  /**
   * Used by every builder that names a field. The prefix stays in English even when the rest of
   * the text is localized.
   */
  def fieldPrefix(f: String, rest: String) = s"Field $f: $rest"

  /**
   * Returns an empty string for None, so callers can always append it. The localized text comes
   * from the "Got" key.
   */
  def actual(rb: ResourceBundle, got: Option[String]): String = got match {
    case Some(act) => MessageFormat.format(rb.getString("validation-msg.Got"), act)
    case None => ""
  }

  def actual(got: Option[String]): String = got match {
    case Some(act) => s"""(got "$act")"""
    case None => ""
  }

  /**
   * The length is boxed with Integer.valueOf so MessageFormat can take it as the {1} argument.
   */
  def actualWithLength(rb: ResourceBundle, got: Option[String]): String = got match {
    case Some(act) => MessageFormat.format(rb.getString("validation-msg.GotLen"), act, Integer.valueOf(act.length))
    case None => ""
  }

  /**
   * Example: Some("abcd") gives (got "abcd" [4]).
   */
  def actualWithLength(got: Option[String]): String = got match {
    case Some(act) => s"""(got "$act" [${act.length}])"""
    case None => ""
  }
}
