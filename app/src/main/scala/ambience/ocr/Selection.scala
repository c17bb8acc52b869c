/*
 * A rectangle given by position and size, with every coordinate defaulting to zero.
 */
package ambience.ocr

final case class Selection(x: Double = 0, y: Double = 0, width: Double = 0, height: Double = 0)
