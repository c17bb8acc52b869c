/*
 * Groups the BSON reader and writer builders into one step category, whose step types are taken
 * from those builders. Calling register adds each builder to the shared registry.
 */
package ambience
package etl
package bson

import com.alvator.arch.{Elixir, SystemConfig}

object BsonCategory
extends ETLNodeCategory {

    val systemConfig: SystemConfig =
        Elixir.get[SystemConfig]

    lazy val all: List[Builder] =
        List(BsonReader, BsonWriter)

    lazy val definition: ETLStepCategory =
        ETLStepCategory("Category.bson", all.map(_.stepType))

    def register(): Unit =
        all.foreach(StepBuilderRegistry.register)

}
