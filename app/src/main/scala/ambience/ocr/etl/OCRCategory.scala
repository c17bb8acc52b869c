/*
 * Groups the OCR step builders into one ETL node category and registers them with the step
 * registry.
 */
package ambience.ocr.etl

import ambience.etl.serverui.PanelBuilder
import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import com.alvator.arch.{Elixir, LoggingHelper2, SystemConfig}

object OCRCategory extends ETLNodeCategory {

  /**
   * Unlike the lazy members, fetched from Elixir as soon as the object is first used.
   */
  val systemConfig: SystemConfig = Elixir.get[SystemConfig]

  lazy val all: List[PanelBuilder with LoggingHelper2] = List(AddToAttachments, AddAttachmentToOCRGroups, AddToResultHistory, OCRCrop, OCRDefinition, OCRSignature, OCRGroup, OCRCropPDF, OCRCropImage)

  /**
   * Step types appear in the same order as the builders in all.
   */
  lazy val definition = ETLStepCategory("Category.ocr", all.map(b => b.stepType))

  /**
   * Registers each builder in all, then adds the ocr-etl translations.
   */
  def register(): Unit = {
    all.foreach(builder => StepBuilderRegistry.register(builder))
    StepBuilderRegistry.addI18N("ocr-etl")
  }

}
