/*
 * Wraps raw JSON configuration for an OCR host and reads typed settings from it, with a fixed
 * default whenever a key is absent. HostJsonHolder reads top-level host keys and derives privilege
 * and collection names from the id. Its nested "ocr" object is handed to OCRJsonHolder, which
 * resolves storage locations, runner settings and a working directory. UserActionJsonHolder reads
 * status settings. Each holder's map builds a new holder around transformed JSON rather than
 * changing the one it was called on.
 */
package ambience
package ocr
package host

import java.io.File

import ambience.api.BinaryStore.LocationId
import com.alvator.arch.LoggingHelper2
import com.alvator.json.JsonLens
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._

case class HostJsonHolder(json: Json) extends MyJsonHolder {
  /**
   * Each lens reads one top-level key, and each accessor below turns a None from getOption into
   * its default.
   */
  private val IDLens = JsonLens.root.selectDynamic("id").string
  private val EnabledLens = JsonLens.root.selectDynamic("enabled").boolean
  private val ClassLens = JsonLens.root.selectDynamic("class").string
  private val PathLens = JsonLens.root.selectDynamic("path").string
  private val TitleLens = JsonLens.root.selectDynamic("title").string
  private val CanEditLens = JsonLens.root.selectDynamic("canEdit").boolean
  private val CanUploadLens = JsonLens.root.selectDynamic("canUpload").boolean
  private val UserActionLens = JsonLens.root.selectDynamic("userAction").json
  private val DPI = JsonLens.root.selectDynamic("dpi").int
  private val OCRLens = JsonLens.root.selectDynamic("ocr").json
  private val ExpireTempWFIAfterHoursLens = JsonLens.root.selectDynamic("expireTempWFIAfterHours").int

  def id: String = IDLens.getOption(json).getOrElse("")
  /**
   * These names come from id: with id "inv", privilege is "inv-ocr", collection is "OCR-inv" and
   * previewCollection is "OCRPreview-inv". An absent id gives "-ocr" and "OCR-".
   */
  def privilege: String = id + "-ocr"
  def enabled: Boolean = EnabledLens.getOption(json).getOrElse(false)
  def className: String = ClassLens.getOption(json).getOrElse("")
  def title: String = TitleLens.getOption(json).getOrElse("")
  def path: String = PathLens.getOption(json).getOrElse("")
  def canEdit: Boolean = CanEditLens.getOption(json).getOrElse(false)
  def canUpload: Boolean = CanUploadLens.getOption(json).getOrElse(false)
  /**
   * The defaults are 300 dpi and an expiry of 24, read from the key expireTempWFIAfterHours.
   */
  def dpi: Int = DPI.getOption(json).getOrElse(300)
  def expireTempWFIAfter: Int = ExpireTempWFIAfterHoursLens.getOption(json).getOrElse(24)

  def collection: String = "OCR-" + id
  def previewCollection: String = "OCRPreview-" + id

  /**
   * An absent "ocr" object becomes an empty object, so every OCRJsonHolder accessor then returns
   * its own default.
   */
  def ocr: OCRJsonHolder = OCRJsonHolder(OCRLens.getOption(json).getOrElse(Json.obj()))

  def userAction: Json = UserActionLens.getOption(json).getOrElse(Json.obj())
  // the user action block carries its own "enabled" flag
  def hasUserAction: Boolean = EnabledLens.getOption(userAction).getOrElse(false)

  /**
   * The transformed JSON is rewrapped so callers keep the HostJsonHolder type.
   */
  override def map(fn: Json => Json): HostJsonHolder = HostJsonHolder(fn(json))
}

case class UserActionJsonHolder(json: Json) extends MyJsonHolder {
  private val DefaultStatusLens = JsonLens.root.selectDynamic("defaultStatus").string
  private val ShowItemFailBtnLens = JsonLens.root.selectDynamic("showItemFailBtn").boolean
  private val ItemStatusListLens = JsonLens.root.selectDynamic("itemStatusList").as[List[String]]
  private val SummaryStatusListLens = JsonLens.root.selectDynamic("summaryStatusList").as[List[String]]

  def defaultStatus: String = DefaultStatusLens.getOption(json).getOrElse("")
  /**
   * This is the only boolean here that defaults to true.
   */
  def showItemFailBtn: Boolean = ShowItemFailBtnLens.getOption(json).getOrElse(true)
  def itemStatusList: List[String] = ItemStatusListLens.getOption(json).getOrElse(Nil)
  def summaryStatusList: List[String] = SummaryStatusListLens.getOption(json).getOrElse(Nil)

  override def map(fn: Json => Json): UserActionJsonHolder = UserActionJsonHolder(fn(json))
}

case class OCRJsonHolder(json: Json) extends MyJsonHolder with LoggingHelper2 {
  private val StoreLens = JsonLens.root.selectDynamic("store").string
  private val TempStoreLens = JsonLens.root.selectDynamic("temp-store").string
  private val TesseractArgs = JsonLens.root.selectDynamic("tesseractArgs").string
  private val WorkingDirectoryLens = JsonLens.root.selectDynamic("working-directory").string
  /**
   * Both runner settings come from a nested object such as {"runner":{"type":...,"url":...}}. The
   * type defaults to "script", while the url has no default.
   */
  private val RunnerTypeLens = JsonLens.root.selectDynamic("runner").selectDynamic("type").string
  private val HTTPRunnerUrlLens = JsonLens.root.selectDynamic("runner").selectDynamic("url").string

  def runnerType: String = RunnerTypeLens.getOption(json).getOrElse("script")

  def httpRunnerUrl: Option[String] = HTTPRunnerUrlLens.getOption(json)

  def locationId: LocationId = LocationId(StoreLens.getOption(json).getOrElse("default"))
  /**
   * The fallback order is "temp-store", then "store", then "default": a config with only
   * "store":"s3" gives a temp location of "s3".
   */
  def tempLocationId: LocationId = LocationId(TempStoreLens.getOption(json).getOrElse(StoreLens.getOption(json).getOrElse("default")))
  def tesseractArgs: String = TesseractArgs.getOption(json).getOrElse("")

  /**
   * Being lazy, the check and its warning run once per instance, on first access. The default "."
   * resolves against the process's current directory.
   */
  lazy val workingDirectory: Option[File] = {
    val file = new File(WorkingDirectoryLens.getOption(json).getOrElse("."))
    if (! file.exists() || ! file.isDirectory) {
      log.warn(s"Invalid working-directory=${file.getAbsolutePath}")
      None
    } else Some(file)
  }

  override def map(fn: Json => Json): OCRJsonHolder = OCRJsonHolder(fn(json))
}
