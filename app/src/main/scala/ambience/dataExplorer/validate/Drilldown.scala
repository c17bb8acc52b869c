package ambience.dataExplorer.validate

import ambience.dataExplorer.DataColumnValidations.Groups
import ambience.dataExplorer.validate.Drilldown._
import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer

object Drilldown {

    case class LevelId(label:String) // Level ID, unique within the level

    /**
      * Encode levels as strings of an xtensible length by padding with leading
      * 0's.
      */
    object Level {
        def apply(s: String):LevelId = LevelId(s)
        def apply(i: Int): LevelId = {
            if (i >= 10) apply(i.toString)
            else apply(s"0$i")
        }
    }

    type LevelIdList = List[LevelId]     // A hierarchic item identifier, top down
    type ExtractLevels = String => LevelIdList
    type RestoreValue = LevelIdList => String

    object DrillDownItem {
        def fromSingle(level:String):LevelIdList = List(LevelId(level))
    }

    def nop(single: String): LevelIdList = DrillDownItem.fromSingle(single)
    def nop(levels: LevelIdList): String = levels.headOption.map(_.label).getOrElse("")

    /**
     * "2021-03-07" becomes List(2021, 03, 07), top level first.
     */
    def splitDate(dashed: String): LevelIdList = dashed.split("-").map(LevelId).toList

    def mergeDate(item:LevelIdList):String = item.map(_.label).mkString("-")

}

case class Drilldown(data:Groups,
                     getLevels:ExtractLevels = splitDate,
                     restore:RestoreValue = mergeDate) {

    private val levels = ListBuffer.empty[LevelId]

    /**
     * If getLevels maps two values to the same list, toMap keeps only the later count rather than
     * summing them.
     */
    val itemMap:Map[LevelIdList, Int] = data.view.map{ case (value, count) =>
        getLevels(value) -> count
    }.toMap

    val maxLevels: Int = itemMap.keys.map(_.size).maxOption.getOrElse(0)

    def inDrill: Boolean = levels.nonEmpty
    /**
     * The deepest level is excluded because drilling to maxLevels - 1 prefix levels already yields
     * leaf values, so no further drill is possible.
     */
    def canDrill:Boolean = levels.size < maxLevels - 1
    def levelCount:Int = levels.length
    def levelString:String = levels map (_.label) mkString ", "

    def drillup(nLevels:Int = 1): Drilldown = {
        // An nLevels larger than the depth empties the path; zero or negative leaves it unchanged.
        val revised = levels.dropRight(nLevels)
        levels.clear()
        levels ++= revised
        this
    }

    def downLevel(level:String):Drilldown = {
        levels += LevelId(level)
        this
    }

    def drill(levels:List[String] = this.levels.map(_.label).toList): Groups = {
        println(s"Drilling down to $levels")
        down(levels map LevelId)
    }

        /**
          * Implement the drilldown with pattern extraction and map
          * rewrite per level.
          * This is the recursion step.
          *
          * @param dest The prefix for the desired items
          * @param focus The current map, filtered down to items of interest
          * @param accum The part of the keys already handled
          * @return The drilled down map, to the current level of detail
          */
        @tailrec
        private def down(dest: LevelIdList,
                         focus: Map[LevelIdList, Int] = itemMap,
                         accum:LevelIdList = Nil
                        ): Groups = dest match {
            case Nil => // At the correct level of indenting
                val maximumLength = focus.keySet.map(_.size).foldLeft(0)(Math.max)
                maximumLength match {
                    // Reached when focus is empty or holds only empty keys.
                    case 0 =>
                        Map.empty[String, Int]
                    case 1 =>
                        // These are the leaves of this branch, generate and return the Group map
                        focus.view.map { case (k, v) =>
                            // Prepends the levels consumed on the way down so restore receives the
                            // full key.
                            val key = accum concat k
                            restore(key) -> v
                        }.toMap

                    case _ =>
                        // There are more levels to explore, so generate the group map for this level
                        focus.groupMap(_._1.headOption.map(_.label).getOrElse(""))(_._2).view.mapValues(_.sum).toMap
                }

            case item :: rest => // Morph the map to the next level
                val filtered = focus.view.filterKeys(_.headOption.exists(_ == item)).toMap

                // Strips the matched level so the next step tests the following level.
                val reduced = filtered.map {case (k, v) => k.drop(1) -> v}
                down(rest, reduced, accum = accum :+ item)
        }

}
