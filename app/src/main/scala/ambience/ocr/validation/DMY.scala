/*
 * Parses a yyyy-mm-dd string into a DMY and checks it against coarse ranges. validate chains the
 * regex match, integer conversion, a Buddhist-era year shift for Thai locales and isValid. A
 * non-matching string gives false.
 */
package ambience.ocr.validation

import ambience.arch.Arch
import ambience.CalendarHelper._
import com.alvator.arch.LoggingHelper2

import scala.{util ⇒ u}

import u.Try
import u.matching.Regex

import java.util.Locale

final case class DMY(day: Int, month: Int, year: Int)

object DMY extends LoggingHelper2 {
  /**
   * Only leading digits are constrained, so month 00 or 19 still matches and is rejected later by
   * isValid.
   */
  val YYYYMMDD: Regex = "([1-2][0-9][0-9][0-9])-([0-1][0-9])-([0-3][0-9])".r

  def validate(s: String, locale: Locale): Boolean = {
    val isThai = locale.toLanguageTag.startsWith("th")

    val optRet: Option[DMY] =
      s match {
        // The extractor must match the entire string, so any surrounding text falls through to
        // None. For example, "1999-13-01" matches here and then fails on month 13.
        case DMY.YYYYMMDD(y, m, d) ⇒
          for {
            year  ← Try {y.toInt}.toOption
            month ← Try {m.stripPrefix("0").toInt}.toOption
            day   ← Try {d.stripPrefix("0").toInt}.toOption
          } yield {
            val dmy = DMY(day, month, year)
            if (isThai) toThaiYear(dmy)
            else        dmy
          }

        case _ ⇒
          None
      }

    optRet.map {dmy ⇒
      val dmy2 =
        // Subtracting BuddhistOffset undoes the addition made in the yield, so isValid sees the
        // year exactly as written.
        if (isThai) fromThaiYear(dmy)
        else        dmy

      isValid(dmy2)
    }.getOrElse(false)
  }

  def toThaiYear   (dmy: DMY): DMY = dmy.copy(year = dmy.year + BuddhistOffset)
  def fromThaiYear (dmy: DMY): DMY = dmy.copy(year = dmy.year - BuddhistOffset)

  def toString(dmy: DMY): String = s"${dmy.year}-${Arch.pad2(dmy.month)}-${Arch.pad2(dmy.day)}"

  /**
    * Check whether the passed in DMY is reasonable.
    */
  def isValid(dmy: DMY): Boolean = {
    dmy.year  >= 1500 && dmy.year  <= 2500 &&
    dmy.month >= 1    && dmy.month <= 12   &&
    dmy.day   >= 1
  }
}
