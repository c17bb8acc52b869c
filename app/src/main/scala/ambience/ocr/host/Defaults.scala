/*
 * Maps a known host id to its default DPI and throws IllegalArgumentException for any other id.
 */
package ambience
package ocr
package host

object Defaults {
  def dpi (hostId: String) = hostId match {
    case "p21003" => 144
    case "p22001" => 300
    case _ => 
      println ("Host unknown " + hostId) 
      throw new IllegalArgumentException ("Host unknown " + hostId)
  } 
}
