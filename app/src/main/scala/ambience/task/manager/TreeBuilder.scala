/*
 * Turns a flat list of parts into a tree of items with depths. buildParentMap groups parts by
 * parent id and orders each sibling group with DependencySorter, then build expands the empty-id
 * group recursively through buildTree.
 */
package ambience
package task
package manager

import com.alvator.arch.{LoggingHelper2, LogMessage}

object TreeBuilder extends LoggingHelper2 {

	def build(
		containerId: String, parts: Vector[Part]
	): Either[LogMessage, PartTree] =
		for {
			parentMap <- buildParentMap(parts)
			// top-level parts have an empty parent id
			roots     <- Right(parentMap.getOrElse("", Vector()))
		} yield PartTree(
			containerId, roots map (part => buildTree(parentMap, 0)(part))
		)

	def buildParentMap(
		parts: Vector[Part]
	): Either[LogMessage, Map[String, Vector[Part]]] = {
		val init: Either[LogMessage, Map[String, Vector[Part]]] = Right(Map())
		// The first failing group short-circuits the fold: later groups just pass its error
		// through unsorted, and the sorter's error is wrapped as a warning.
		parts.groupBy(_.parentId).foldLeft(init)(
			(accum, pair) => accum match {
				case Left(msg)  => Left(msg)
				case Right(map) =>
					DependencySorter.sort(pair._2) match {
						case Right(sorted) => Right(map + (pair._1 -> sorted))
						case Left(err)     => Left(LogMessage.Warn(err))
					}
			}
		)
	}

	def buildTree(parentMap: Map[String, Vector[Part]], depth: Int)(
		part: Part
	): PartTreeItem = {
		val children = parentMap.getOrElse(part._id, Vector())
		PartTreeItem(
			part, depth, children map (buildTree(parentMap, depth + 1))
		)
	}
}
