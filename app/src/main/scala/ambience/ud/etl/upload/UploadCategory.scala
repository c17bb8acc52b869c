/*
 * Groups the five upload step builders into one ETL node category: definition publishes their step
 * types under "Category.upload", and register() adds each builder to StepBuilderRegistry, then the
 * "upload-etl" translations.
 */
package ambience.ud.etl.upload

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import com.alvator.arch.{Elixir, LoggingHelper2, SystemConfig}

object UploadCategory extends ETLNodeCategory {

  val systemConfig: SystemConfig = Elixir.get[SystemConfig]

  lazy val all: List[Builder & LoggingHelper2] = List(
    ClearChunks,
    Upload,
    UploadNames,
    UploadReader,
    UploadReaderField
  )

  lazy val definition: ETLStepCategory = ETLStepCategory("Category.upload", all.map(_.stepType))

  def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("upload-etl")
  }
}
