/*
 * Groups the task step builders into one ETL node category; register adds each builder, and the
 * etl-task translations, to StepBuilderRegistry.
 */
package ambience.task
package etl

import ambience.etl.serverui.PanelBuilder
import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import com.alvator.arch.LoggingHelper2

object TaskCategory extends ETLNodeCategory, LoggingHelper2:

    lazy val all: List[PanelBuilder & LoggingHelper2] = List(
        AddTaskList,
        AddTasks,
        AllTasks,
        ArchiveFinished,
        FromMail,
        FromMailThread,
        ListTasks,
        SetTaskStatus,
    )

    /**
     * The category's step types follow the order of all, one per builder.
     */
    lazy val definition: ETLStepCategory = ETLStepCategory(
        "Category.task",
        all.map(pb => pb.stepType),
    )

    def register(): Unit =
        all.foreach(StepBuilderRegistry.register)
        StepBuilderRegistry.addI18N("etl-task")
