/*
 * Declares an empty DB object with no members.
 */
package ambience.ocr.etl

object DB
