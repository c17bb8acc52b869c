/*
 * A rectangle given by an x and y position plus width and height.
 */
package ambience.layout.text

final case class Rect(x: Float, y: Float, width: Float, height: Float)
