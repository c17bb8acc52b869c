/*
 * Turns a CSS-style rgb(...) or rgba(...) string from a cell's style map into an XSSFColor for
 * Excel export. getColor looks up the color and an optional opacity, and extractColorFromString
 * parses the components. applyOpacityOnRGB then flattens transparency by blending over white,
 * since the java.awt.Color is built from r, g and b only. Any other color format yields None.
 */
package ambience.adhocreport.`export`.xlsx.builder.util

import ambience.adhocreport.`export`.xlsx.builder.util.XlsxStyleBuilder.RGB
import ambience.adhocreport.`export`.Style
import org.apache.poi.xssf.usermodel.IndexedColorMap
import org.apache.poi.xssf.usermodel.XSSFColor
import java.awt.Color
import scala.util.Try

object XlsxColorUtil {

  /**
   * @param colorPropertyName key in cellStyles that holds the color value
   * @param cellStyles style properties of the cell
   * @param colorMap color map used to build the XSSFColor
   */
  final case class Context(
    colorPropertyName : String,
    cellStyles : Map[String, String],
    colorMap : IndexedColorMap
  )

  /**
   * Returns None when the property key is absent or its value does not parse; the opacity entry
   * applies to whichever color property is asked for.
   */
  def getColor(cxt : Context) : Option[XSSFColor] = {

    val cellStyles = cxt.cellStyles

    cellStyles.get( cxt.colorPropertyName ).flatMap( colorStr => {

      // Letters are removed before parsing, so "0.8pt" reads as 0.8; an unparseable value counts
      // as no opacity.
      val opacityOpt = cellStyles.get(Style.OPACITY).map( removeLetters ).flatMap( _.toDoubleOption )

      extractColorFromString(colorStr, opacityOpt, cxt.colorMap )
    })

  }

  def extractColorFromString(
    colorValueStr : String,
    opacityOpt : Option[Double],
    colorMap : IndexedColorMap
  ) : Option[XSSFColor] = {

    // Any other format, such as hex or a color name, gives an empty array and so None.
    val rgbValuesArr = {
      if( colorValueStr.startsWith("rgb(") ) {
        colorValueStr
          .stripPrefix("rgb(")
          .stripSuffix(")")
          .split(',')
          .map( _.trim )
      } else if( colorValueStr.startsWith("rgba(") ) {
        colorValueStr
          .stripPrefix("rgba(")
          .stripSuffix(")")
          .split(',')
          .map( _.trim )
      } else Array.empty[String]
    }

    if( rgbValuesArr.nonEmpty ) {

      // Rounds fractional components, so "12.6" becomes 13; text that is not a number becomes 0.
      def colorStrToInt( str : String ) : Int = {
        str
          .toDoubleOption
          .map( math.round )
          .map( _.toInt )
          .getOrElse(0)
      }

      // an explicit opacity wins over the alpha component of rgba(...)
      val opacity = {
        opacityOpt match {
          case Some( value ) => value
          case None if rgbValuesArr.length > 3 => {
            rgbValuesArr( 3 ).toDoubleOption
              .getOrElse(1d)
          }
          case None => 1
        }
      }

      val oriRGB = RGB(
        colorStrToInt( rgbValuesArr(0) ),
        colorStrToInt( rgbValuesArr(1) ),
        colorStrToInt( rgbValuesArr(2) ),
      )

      val newRGB = applyOpacityOnRGB( oriRGB, opacity )

      import newRGB._
      val jColor = new Color( r, g, b )

      Try( new XSSFColor( jColor, colorMap ) )
      .toOption

    } else None
  }

  /**
   * Example: black at opacity 0.5 over white gives round(0 + 127.5) = 128 per channel, so RGB(128,
   * 128, 128); opacity 1 returns the color unchanged.
   */
  def applyOpacityOnRGB(
    oriColor : RGB,
    opacity : Double,
    bgColor : RGB = RGB(255, 255, 255)
  ) : RGB = {
    // blends the color over the background by the given opacity
    def applyOpacity(
      color : Double,
      bgColor : Double,
      opacity : Double
    ) : Int = {
      val c  = color * opacity
      val c2 = (1d - opacity) * bgColor

      math.round( c + c2 ).toInt
    }

    import oriColor._

    val r_ = applyOpacity( r.toDouble, bgColor.r.toDouble, opacity )
    val g_ = applyOpacity( g.toDouble, bgColor.g.toDouble, opacity )
    val b_ = applyOpacity( b.toDouble, bgColor.b.toDouble, opacity )

    RGB( r_, g_, b_ )
  }

  def removeLetters( str : String ) : String ={
    str.replaceAll("[a-zA-Z]","")
  }

}
