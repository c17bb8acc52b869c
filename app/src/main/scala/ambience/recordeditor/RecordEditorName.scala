/*
 * Gives a String its own distinct type; as a value class it is usually unboxed at runtime.
 */
package ambience
package recordeditor

/**
 * Any string is accepted as is, including an empty one.
 */
final case class RecordEditorName(value: String) extends AnyVal
