/*
 * Rescales each field's cropped-image selection when its stored DPI differs from the host
 * context's DPI, then writes the context DPI onto that field. updateDPI walks the fields array,
 * handleDPIChange decides whether to convert, and updateSelectionDpi144To300 does the scaling,
 * while dpi reads a stored value with a host default.
 */
package ambience.ocr

import com.alvator.arch.LoggingHelper2
import com.alvator.json.JsonLens
import io.circe.*
import io.circe.derivation.*
import monocle.Optional

import io.circe.generic.auto.*
import ambience.ocr.host.{Defaults, OCRHostContext}

/** When DPI is updated from 144DPI to 300DPI, we need to update "selection" information as well as "dpi" field's value.
  */
object DPIHelper extends LoggingHelper2 {
  // The selection is read from "croppedImageInfo" => { "selection" : { ... }, "dpi" : ..., ... }

  val CroppedInfoDPI: Optional[Json, Int] =
    JsonLens.root.croppedImageInfo.dpi.as[Int]

  val Sel: Optional[Json, Selection] =
    JsonLens.root.croppedImageInfo.selection
      .as[Selection]

  def updateDPI(cxt: OCRHostContext, json: Json): Json = {
    // A field with no readable selection gets a default Selection, and its dpi is overwritten even
    // when no conversion happened.
    def augment(f: Json): Json = {
      val s: Selection = Sel
        .getOption(f)
        .map(handleDPIChange(cxt, _, CroppedInfoDPI.getOption(f)))
        .getOrElse(Selection())
      val f2: Json     = Sel.replace(s)(f)
      CroppedInfoDPI.replace(cxt.dpi)(f2)
    }

    val fs   = Lenses.FieldsArrLens.getOption(json).getOrElse(Vector.empty)
    val fs2  = fs.map(augment(_)).toList
    Lenses.FieldsArrLens.replace(fs2.toVector)(json)
  }

  def handleDPIChange(cxt: OCRHostContext, sel: Selection, dpi: Option[Int]): Selection =
    // Only 144 to 300 is converted; a missing dpi or any other pair logs an error and keeps the
    // selection.
    if dpi.contains(cxt.dpi) then sel
    else if cxt.dpi == 300 && dpi.contains(144) then {
      log.info("handle DPI Change")
      val s = updateSelectionDpi144To300(sel)
      log.info(s"selection dpi 144 $sel updated to 300dpi $s")
      s
    } else {
      log.error(s"unknown dpi change ${cxt.dpi} to $dpi")
      sel
    }

  def updateSelectionDpi144To300(sel: Selection): Selection = {
    // Roughly 300/144, so x = 100 becomes rint(208.33) = 208.
    val f = 2.0833
    def u(v: Double): Double = Math.rint(v * f)
    sel.copy(x = u(sel.x), y = u(sel.y), width = u(sel.width), height = u(sel.height))
  }

  def dpi(cxt: OCRHostContext, json: Json): Int =
    json.hcursor.downField("croppedImageInfo").downField("dpi").focus match {
      case Some(j) => j.asNumber.flatMap(_.toInt).getOrElse(Defaults.dpi(cxt.hostId))
      case None    => Defaults.dpi(cxt.hostId)
    }
}
