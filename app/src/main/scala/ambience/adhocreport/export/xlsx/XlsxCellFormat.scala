/*
 * Translates the report's format patterns into Excel number-format strings for the xlsx export.
 * The currency code is read from project config once, when the object is first used, and the same
 * value goes into every currency format.
 */
package ambience
package adhocreport.`export`.xlsx

import ambience.module.ProjectConfig
import com.alvator.coredata.Format
import com.alvator.arch.{Elixir, LoggingHelper2}

object XlsxCellFormat extends Object with LoggingHelper2 {
  val CurrencyCode: String = Elixir.get[ProjectConfig].pc getString "dashboard.pivot.xlsx-export.currency-code"
  /**
    * key = from Format.Choices, value = Excel number format;
    * other Format.Choices patterns are passed through, anything else gives ""
    *
    */
  def apply(pattern: String): String =
    pattern match {
      // The code goes in front of both the positive and the negative section, which are split by
      // ";". With a code of "$" the result is "$#,##0;-$#,##0".
      case "¤#,##0"              => CurrencyCode + "#,##0;-" + CurrencyCode + "#,##0"
      case "¤#,##0.00"           => CurrencyCode + "#,##0.00;-" + CurrencyCode + "#,##0.00"
      case "mm/dd/yy"            => "MM/DD/YYYY"
      case "d MM yy"             => "D MMMM YYYY"
      case "DD d MM yy"          => "NNNN DD MMMM YYYY"
      case "d M y"               => "D MMM YYYY"
      case "MM yy"               => "MMMM YYYY"
      case "M y"                 => "MMM YYYY"
      case "hh:mm TT"            => "HH:MM AM/PM"
      case "hh:mm:ss TT"         => "HH:MM:SS AM/PM"
      case "hh:mm"               => "HH:MM"
      case "hh:mm:ss"            => "HH:MM:SS"
      case "mm/dd/yy hh:mm"      => "MM/DD/YYYY hh:mm"
      case "mm/dd/yy hh:mm:ss"   => "MM/DD/YYYY hh:mm:ss"
      case "yy-mm-dd hh:mm"      => "YYYY-MM-dd hh:mm"
      case "yy-mm-dd hh:mm:ss"   => "YYYY-MM-dd hh:mm:ss"
      case "dd/mm/yy hh:mm"      => "DD/MM/YYYY hh:mm"
      case "dd/mm/yy hh:mm:ss"   => "DD/MM/YYYY hh:mm:ss"
      case "yy-mm-dd"            => "YYYY-MM-DD"
      case "dd/mm/yy"            => "DD/MM/YYYY"
      // The explicit cases are tried first, so a pattern that is also in Format.Choices still gets
      // its mapped form rather than passing through unchanged.
      case t                     => if (Format.Choices contains t) t else ""
    }
}
