/*
 * Four-side padding in floats, each side defaulting to zero.
 */
package ambience
package layout

final case class Padding(top: Float = 0.0f, right: Float = 0.0f, bottom: Float = 0.0f, left: Float = 0.0f)
