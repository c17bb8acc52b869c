/*
 * Groups the four messages ETL step builders into one category, whose definition lists their step
 * types, and registers them with their translations in the shared step registry.
 */
package ambience.messages.etl

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import cats.implicits.*

object MessagesCategory extends ETLNodeCategory:
  /**
   * Lazy, so the builder objects are only touched when the definition or register first needs
   * them.
   */
  private lazy val all = List(
    DeleteAfter, LoadMessages, SendMessage, SendMessageField
  )

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.messages", all.map(builder => builder.stepType))

  def register(): Unit =
    all.foreach { builder =>
      StepBuilderRegistry.register(builder)
    }
    StepBuilderRegistry.addI18N("messages-etl")
